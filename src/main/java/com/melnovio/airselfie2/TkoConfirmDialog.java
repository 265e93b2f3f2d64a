/*
 * Slide confirm dialog on the default layout, using the rc_confirm_tko title and message strings.
 */
package com.melnovio.airselfie2;

import android.content.Context;

public class TkoConfirmDialog extends SlideConfirmDialog {
    public TkoConfirmDialog(Context context) {
        super(context, 0, context.getString(R.string.rc_confirm_tko_title),
                context.getString(R.string.rc_confirm_tko_msg));
    }
}

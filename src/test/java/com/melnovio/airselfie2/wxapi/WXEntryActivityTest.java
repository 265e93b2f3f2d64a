/*
 * Checks how WXEntryActivity handles a share response from WeChat. responseFromWeChat has the
 * WeChat open SDK send a SendMessageToWX response as if from WeChat's package, and captures the
 * intent that lands on the app's entry activity. assertShareResult starts the activity with that
 * intent and checks it. Each error code must show its own toast text and finish the activity.
 */
package com.melnovio.airselfie2.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.melnovio.airselfie2.R;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * J18: WeChat answers a share with an intent to the app's wxapi.WXEntryActivity; the activity
 * shows the result and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void sharedShowsTheOkText() {
        assertShareResult(BaseResp.ErrCode.ERR_OK, R.string.share_ok);
    }

    @Test
    public void cancelledAndFailedSharesShowTheirTexts() {
        // Two results in one test; each gets its own activity, and the latest toast is read right
        // after each one.
        assertShareResult(BaseResp.ErrCode.ERR_USER_CANCEL, R.string.share_cancel);
        assertShareResult(BaseResp.ErrCode.ERR_SENT_FAILED, R.string.share_error);
    }

    private static void assertShareResult(int errCode, int text) {
        // setup runs create through resume, so the activity has handled the response before the
        // checks.
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class,
                responseFromWeChat(errCode)).setup();
        try {
            assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
            assertTrue(controller.get().isFinishing());
        } finally {
            // Runs even when an assertion fails, so no activity is left alive.
            controller.pause().stop().destroy();
        }
    }

    /**
     * The intent WeChat's side of the SDK sends back after a share: the response bundle, its
     * token, and the message channel's package and checksum, addressed to the app's entry activity.
     */
    private static Intent responseFromWeChat(int errCode) {
        final Context app = RuntimeEnvironment.getApplication();
        // A context that reports WeChat's package name, so the SDK's send treats WeChat as the
        // sender.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return MMessageActV2.MM_ENTRY_PACKAGE_NAME;
            }
        };
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.transaction = "img" + errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The bundle carries this token entry next to the fields toBundle wrote.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");

        MMessageActV2.Args args = new MMessageActV2.Args();
        // Addressed back to this app's package, which the content also names as appid.
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=" + app.getPackageName();
        // send must report success; the intent it started is then taken from the application's
        // queue.
        assertTrue(MMessageActV2.send(weChat, args));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The response must reach the wxapi entry activity, checked by class name.
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}

/*
 * Shows a full-width sheet at the screen bottom with a grid of the activities that handle the
 * share intent, and sends the intent to the chosen one. setShareIntent must be called before the
 * dialog is first shown, because onCreate queries the package manager with that intent. The list
 * from that query is kept, so a grid position maps back to its app.
 */
package com.melnovio.widget;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.melnovio.airselfie2.R;
import com.melnovio.share.AppListAdapter;

import java.util.List;

/**
 * Bottom sheet listing the apps that accept a share intent; choosing one starts it with that
 * intent.
 */
public class ShareDialog extends Dialog implements AdapterView.OnItemClickListener {
    private Intent shareIntent;
    private List<ResolveInfo> apps;

    public ShareDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public ShareDialog setShareIntent(Intent intent) {
        shareIntent = intent;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share);
        // The adapter shows the apps in the order of this list, which lets onItemClick index it
        // directly by position.
        apps = getContext().getPackageManager().queryIntentActivities(shareIntent, 0);
        GridView grid = findViewById(R.id.share_app_grid);
        grid.setEmptyView(findViewById(R.id.share_no_app));
        grid.setAdapter(new AppListAdapter(apps));
        grid.setOnItemClickListener(this);
        findViewById(R.id.share_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The window is placed after setContentView, so the sheet spans the screen width and is
        // only as tall as its content.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ActivityInfo activity = apps.get(position).activityInfo;
        // A copy of the share intent is made explicit, so it reaches the chosen activity directly,
        // and the stored intent stays unchanged.
        Intent intent = new Intent(shareIntent);
        intent.setComponent(new ComponentName(activity.packageName, activity.name));
        getContext().startActivity(intent);
        dismiss();
    }
}

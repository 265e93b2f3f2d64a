/*
 * Backs a list or grid widget with apps resolved by the package manager. Each row is drawn as a
 * TextView with the app label and its icon above it. Items are the ResolveInfo entries from the
 * list passed to the constructor.
 */
package com.melnovio.share;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AppListAdapter extends BaseAdapter {

    private List<ResolveInfo> apps;

    public AppListAdapter(List<ResolveInfo> candidateApps) {
        apps = candidateApps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PackageManager packageManager = parent.getContext().getPackageManager();
        ResolveInfo app = apps.get(position);
        TextView view;
        // Only new views get centered gravity and size-10 text; recycled views keep the styling
        // they were created with.
        if (convertView == null) {
            view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            view.setText(app.loadLabel(packageManager));
            view.setTextSize(10);
        } else {
            view = (TextView) convertView;
            view.setText(app.loadLabel(packageManager));
        }
        // Set on both paths so a recycled view never keeps the previous row's icon.
        view.setCompoundDrawablesWithIntrinsicBounds(null, app.loadIcon(packageManager), null, null);
        return view;
    }
}

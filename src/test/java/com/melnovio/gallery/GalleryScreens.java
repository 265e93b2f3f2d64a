package com.melnovio.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.melnovio.airselfie2.AndroidHost;
import com.melnovio.airselfie2.MainActivity;
import com.melnovio.airselfie2.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the gallery tests do on the Gallery tab's screens, as a person and the phone would. */
final class GalleryScreens {

    private GalleryScreens() {
    }

    /** Starts the app on the Gallery tab. */
    static ActivityController<MainActivity> openGallery() {
        // The extra makes the Gallery tab the first screen, so no tab needs tapping to get there.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("current_fragment", "Gallery")).setup();
        // Lets the fragments attach and run their first work before anything looks them up.
        AndroidHost.run(300);
        return main;
    }

    /** Taps the gallery tab at index and returns the grid of the page it shows. */
    static GridView showTab(ActivityController<MainActivity> main, int index, String tag) {
        // Tab index and page tag must belong together: 1 is remote_videos, 2 local_pictures and 3
        // local_videos in these tests. A wrong pair finds no page and fails on null.
        Fragment tabs = main.get().getSupportFragmentManager().findFragmentByTag("Gallery");
        ((TabLayout) tabs.getView().findViewById(R.id.gallery_tab)).getTabAt(index).select();
        // Gives the selected page time to be created, because its child fragment can only be found
        // by tag after that.
        AndroidHost.run(300);
        Fragment page = tabs.getChildFragmentManager().findFragmentByTag(tag);
        return (GridView) page.getView().findViewById(R.id.gridView);
    }

    /** JPEG files, told apart by their widths: 320, 400, 480... in the order given. */
    static void seed(File dir, String... names) throws IOException {
        dir.mkdirs();
        for (int i = 0; i < names.length; i++) {
            // File i is 320 + 80·i wide and 240 high, so the third is 480 wide and the ninth 960.
            // The asserts tell the pictures apart by these widths.
            ImageIO.write(new BufferedImage(320 + 80 * i, 240, BufferedImage.TYPE_INT_RGB), "jpg",
                    new File(dir, names[i]));
        }
    }

    /** The number of files the grid lists, -1 while it is not shown. */
    static int count(GridView grid) {
        // -1 keeps "not shown" apart from an empty list, which counts 0.
        return grid.getAdapter() == null || grid.getVisibility() != View.VISIBLE
                ? -1 : grid.getAdapter().getCount();
    }

    /** The widths of the pictures the grid shows, in grid order. */
    static String thumbnails(GridView grid) {
        StringBuilder widths = new StringBuilder();
        // Reads only the cells laid out as children, not every item of the adapter.
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.item_image);
            widths.append(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()).append(' ');
        }
        return widths.toString().trim();
    }

    static void tap(GridView grid, int position) {
        // The position doubles as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    static void longPress(GridView grid, int position) {
        // Calls the page's listener directly, so this fails on null when the page has set none.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position,
                position);
        // Gives the action mode and its menu time to come up.
        AndroidHost.run(500);
    }

    /** The action menu's mini button for the page's menu item at index. */
    static View menuButton(GridView grid, int index) {
        ViewGroup menu = (ViewGroup) ((View) grid.getParent()).findViewById(R.id.action_button);
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            // The plus button that opens the menu is itself a FloatingActionButton. Leaving it out
            // makes index count the mini buttons only.
            if (child instanceof FloatingActionButton && !(child instanceof AddFloatingActionButton)) {
                buttons.add(child);
            }
        }
        return buttons.get(index);
    }

    /** Another app on the phone takes shared pictures. */
    static void installShareApp(Activity activity, String action, String type) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        // Any names do here; only the intent this is tied to matters.
        app.activityInfo.packageName = "com.example.photos";
        app.activityInfo.name = "com.example.photos.Share";
        // The app finds this app only for the same action and type, so callers must pass what the
        // app asks for.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(action).setType(type), app);
    }

    /** Picks the first app of the share dialog and returns what it was started with. */
    static Intent chooseShareApp(Activity activity) {
        GridView apps = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.share_app_grid);
        // Clicks the first app without a view.
        apps.performItemClick(null, 0, 0);
        // Null when the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }
}

package com.melnovio.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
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
import com.melnovio.cache.CachePaths;
import com.melnovio.gallery.details.ImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import drone.DroneStandIn;

/** J15: the Gallery tab's drone pages against the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteGalleryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DroneStandIn drone;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws IOException {
        AndroidHost.freshProcess();
        // The phone's shared storage is mounted: the app keeps its caches there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        drone = AndroidHost.startDrone(folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
        drone.stop();
    }

    @Test
    public void mainFamilyListsDownloadsAndDeletesPhotos() throws Exception {
        File photos = new File(folder.getRoot(), "photo");
        seed(photos, "IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.JPG");
        GridView grid = openGallery(AndroidHost.MAIN_SSID);

        assertTrue("listed", AndroidHost.waitFor(() -> count(grid) == 3, 10000));
        assertEquals("IMG_0003.JPG", grid.getItemAtPosition(0));
        assertTrue("thumbnails", AndroidHost.waitFor(() -> thumbnails(grid).equals("240 200 160"), 10000));

        longPress(grid, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        menuButton(grid, 1).performClick();
        assertTrue("summary", AndroidHost.waitFor(
                () -> "Done".equals(ShadowToast.getTextOfLatestToast()), 10000));
        File dcim = new File(CachePaths.getDcimAppDir());
        assertTrue(new File(dcim, "IMG_0003.JPG").length() > 0);
        assertTrue(new File(dcim, "IMG_0002.JPG").length() > 0);
        assertFalse(new File(dcim, "IMG_0001.JPG").exists());

        ShadowToast.reset();
        AndroidHost.run(500);
        longPress(grid, 2);
        menuButton(grid, 2).performClick();
        assertTrue("deleted", AndroidHost.waitFor(
                () -> "Done".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(new File(photos, "IMG_0001.JPG").exists());
        assertTrue(new File(photos, "IMG_0002.JPG").exists());
        assertTrue("relisted", AndroidHost.waitFor(() -> count(grid) == 2, 10000));
    }

    @Test
    public void novatekListsDownloadsOverHttpAndDeletes() throws Exception {
        File photos = new File(folder.getRoot(), "DCIM/PHOTO");
        seed(photos, "2024_0101_120000_001.JPG", "2024_0101_120001_002.JPG");
        GridView grid = openGallery(AndroidHost.NOVATEK_SSID);

        assertTrue("listed", AndroidHost.waitFor(() -> count(grid) == 2, 10000));
        assertTrue("thumbnails", AndroidHost.waitFor(() -> thumbnails(grid).equals("160 160"), 10000));

        longPress(grid, 1);
        menuButton(grid, 1).performClick();
        assertTrue("summary", AndroidHost.waitFor(
                () -> "Done".equals(ShadowToast.getTextOfLatestToast()), 10000));
        File saved = new File(CachePaths.getDcimAppDir(), "2024_0101_120000_001.JPG");
        assertEquals(new File(photos, "2024_0101_120000_001.JPG").length(), saved.length());

        ShadowToast.reset();
        AndroidHost.run(500);
        longPress(grid, 0);
        menuButton(grid, 2).performClick();
        assertTrue("deleted", AndroidHost.waitFor(
                () -> "Done".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(new File(photos, "2024_0101_120001_002.JPG").exists());
        assertTrue("relisted", AndroidHost.waitFor(() -> count(grid) == 1, 10000));
    }

    @Test
    public void bigImageShowsProgressSavesSharesAndSurvivesPause() throws Exception {
        File photos = new File(folder.getRoot(), "photo");
        seed(photos, "IMG_0001.JPG");
        GridView grid = openGallery(AndroidHost.MAIN_SSID);
        assertTrue("listed", AndroidHost.waitFor(() -> count(grid) == 1, 10000));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ActivityController<ImageActivity> big = Robolectric.buildActivity(ImageActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        View page = big.get().getSupportFragmentManager().getFragments().get(0).getView();
        ImageView photo = (ImageView) page.findViewById(R.id.show_photo);
        assertTrue("shown", AndroidHost.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 320, 10000));
        View bar = page.findViewById(R.id.circle_progressbar);
        Field progress = bar.getClass().getDeclaredField("progress");
        progress.setAccessible(true);
        assertEquals(100, progress.getInt(bar));

        shadowOf(big.get()).clickMenuItem(R.id.action_download);
        File saved = new File(CachePaths.getDcimAppDir(), "IMG_0001.JPG");
        assertEquals(new File(photos, "IMG_0001.JPG").length(), saved.length());

        // Shared from mobile data, off the drone's Wi-Fi, to an app that takes pictures.
        AndroidHost.leaveWifi();
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.photos";
        app.activityInfo.name = "com.example.photos.Share";
        shadowOf(big.get().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), app);
        shadowOf(big.get()).clickMenuItem(R.id.action_share);
        GridView apps = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.share_app_grid);
        apps.performItemClick(null, 0, 0);
        Uri stream = shadowOf(big.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("shared " + stream, saved.length(), new File(stream.getPath()).length());

        big.pause().resume();
        AndroidHost.run(500);
        assertFalse("recycled", ((BitmapDrawable) photo.getDrawable()).getBitmap().isRecycled());
        big.pause().stop().destroy();
    }

    /** Starts the app on the Gallery tab with the phone on the drone's Wi-Fi. */
    private GridView openGallery(String ssid) throws IOException {
        AndroidHost.joinWifi(ssid);
        AndroidHost.bindWiFiDaemon();
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("current_fragment", "Gallery")).setup();
        AndroidHost.run(300);
        Fragment tab = main.get().getSupportFragmentManager().findFragmentByTag("Gallery");
        Fragment page = tab.getChildFragmentManager().findFragmentByTag("remote_pictures");
        return (GridView) page.getView().findViewById(R.id.gridView);
    }

    private static void seed(File dir, String... names) throws IOException {
        dir.mkdirs();
        for (int i = 0; i < names.length; i++) {
            // told apart by their sizes
            ImageIO.write(new BufferedImage(320 + 80 * i, 240, BufferedImage.TYPE_INT_RGB), "jpg",
                    new File(dir, names[i]));
        }
    }

    private static int count(GridView grid) {
        return grid.getAdapter() == null || grid.getVisibility() != View.VISIBLE
                ? -1 : grid.getAdapter().getCount();
    }

    /** The widths of the pictures the grid shows, in grid order. */
    private static String thumbnails(GridView grid) {
        StringBuilder widths = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.item_image);
            widths.append(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()).append(' ');
        }
        return widths.toString().trim();
    }

    private static void longPress(GridView grid, int position) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position,
                position);
        AndroidHost.run(500);
    }

    /** The action menu's mini button for the page's menu item at index. */
    private static View menuButton(GridView grid, int index) {
        ViewGroup menu = (ViewGroup) ((View) grid.getParent()).findViewById(R.id.action_button);
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && !(child instanceof AddFloatingActionButton)) {
                buttons.add(child);
            }
        }
        return buttons.get(index);
    }
}

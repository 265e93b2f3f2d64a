/*
 * Drives the Gallery tab's phone-side pages with Robolectric over files placed in the app's DCIM
 * directory, found through CachePaths.getDcimAppDir. Each test seeds that directory through
 * GalleryScreens and opens MainActivity or ImageActivity through an ActivityController. It then
 * acts on the grid by taps, long presses and selection-menu buttons, and polls with
 * AndroidHost.waitFor for results the app produces later. setUp binds the Wi-Fi daemon; tearDown
 * destroys it, together with any MainActivity a test left in the main field, so a test that opens
 * the gallery must store its activity there for cleanup.
 */
package com.melnovio.gallery;

import static com.melnovio.gallery.GalleryScreens.chooseShareApp;
import static com.melnovio.gallery.GalleryScreens.count;
import static com.melnovio.gallery.GalleryScreens.installShareApp;
import static com.melnovio.gallery.GalleryScreens.longPress;
import static com.melnovio.gallery.GalleryScreens.menuButton;
import static com.melnovio.gallery.GalleryScreens.seed;
import static com.melnovio.gallery.GalleryScreens.showTab;
import static com.melnovio.gallery.GalleryScreens.tap;
import static com.melnovio.gallery.GalleryScreens.thumbnails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.melnovio.airselfie2.AndroidHost;
import com.melnovio.airselfie2.MainActivity;
import com.melnovio.airselfie2.R;
import com.melnovio.cache.CachePaths;
import com.melnovio.gallery.details.ImageActivity;
import com.melnovio.widget.LocalVideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** J16: the Gallery tab's phone pages over the files in DCIM/dalrorio. */
@RunWith(RobolectricTestRunner.class)
public class LocalGalleryTest {

    /**
     * Set only by tests that open the gallery; the revert test leaves it null, which is why
     * tearDown checks it first.
     */
    private ActivityController<MainActivity> main;
    private File dcim;

    @Before
    public void setUp() {
        dcim = new File(CachePaths.getDcimAppDir());
        // Paired with destroyWiFiDaemon in tearDown, so each test starts and ends with the daemon
        // in the same state.
        AndroidHost.bindWiFiDaemon();
    }

    @After
    public void tearDown() {
        if (main != null) {
            // Walks the activity through pause, stop and destroy in lifecycle order, so the
            // screen's own teardown runs before the daemon is destroyed.
            main.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
    }

    @Test
    public void photosShowOpenShareAndDeleteAndVideoPlays() throws Exception {
        // The later assertions show the grid lists names in descending order: position 0 is
        // IMG_0003, 1 is IMG_0002 and 2 is IMG_0001.
        seed(dcim, "IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.JPG");
        // An empty file is enough for the videos tab to list it and for the player to receive its
        // path.
        new FileOutputStream(new File(dcim, "VID_0001.MP4")).close();
        main = GalleryScreens.openGallery();
        // Index 2 is the local pictures tab; the local videos tab used at the end is index 3.
        GridView grid = showTab(main, 2, "local_pictures");
        assertTrue("listed", AndroidHost.waitFor(() -> count(grid) == 3, 10000));
        assertTrue("thumbnails", AndroidHost.waitFor(() -> thumbnails(grid).equals("240 200 160"), 10000));

        tap(grid, 1);
        // Under Robolectric the tap only records the start intent, so ImageActivity is built here
        // from that recorded intent.
        ActivityController<ImageActivity> pager = Robolectric.buildActivity(ImageActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        ImageView shown = null;
        // The pager can hold more than one page fragment, so the page is picked by its photoname
        // argument rather than by position.
        for (Fragment page : pager.get().getSupportFragmentManager().getFragments()) {
            if ("IMG_0002.JPG".equals(page.getArguments().getString("photoname"))) {
                shown = (ImageView) page.getView().findViewById(R.id.show_photo);
            }
        }
        // Copied into an effectively final local so the lambda below can read it.
        ImageView photo = shown;
        assertTrue("paged to", AndroidHost.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 400, 10000));
        pager.pause().stop().destroy();

        installShareApp(main.get(), Intent.ACTION_SEND_MULTIPLE, "image/*");
        // The long press starts the selection with IMG_0003 and the tap adds IMG_0002, which is
        // the order the shared list is checked in; menu button 2 is share on this page.
        longPress(grid, 0);
        tap(grid, 1);
        menuButton(grid, 2).performClick();
        ArrayList<Uri> shared = chooseShareApp(main.get())
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(dcim, "IMG_0003.JPG").getPath(), shared.get(0).getPath());
        assertEquals(new File(dcim, "IMG_0002.JPG").getPath(), shared.get(1).getPath());
        assertEquals(2, shared.size());

        AndroidHost.run(500);
        // Selects IMG_0001 at position 2 alone; menu button 0 deletes it, and the Done toast marks
        // the end of the delete.
        longPress(grid, 2);
        menuButton(grid, 0).performClick();
        assertTrue("deleted", AndroidHost.waitFor(
                () -> "Done".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(new File(dcim, "IMG_0001.JPG").exists());
        // After the delete the grid is filled again from the directory, so the count drops from 3
        // to 2.
        assertTrue("relisted", AndroidHost.waitFor(() -> count(grid) == 2, 10000));

        GridView videos = showTab(main, 3, "local_videos");
        assertTrue("videos", AndroidHost.waitFor(() -> count(videos) == 1, 10000));
        tap(videos, 0);
        // Built like the pager above: the intent the video tap recorded is replayed to create the
        // player.
        LocalVideoPlayerActivity player = Robolectric.buildActivity(LocalVideoPlayerActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        VideoView view = (VideoView) player.findViewById(R.id.video_view);
        // The player is handed the DCIM file's own path, with nothing copied or downloaded.
        assertEquals(new File(dcim, "VID_0001.MP4").getPath(), shadowOf(view).getVideoPath());
        assertTrue(view.isPlaying());
    }

    /** Issue 25: revert, tapped while no photo has loaded (here an empty edited file), shows the original. */
    @Test
    public void revertWithoutALoadedPhotoShowsTheOriginal() throws Exception {
        // The unedited photo is seeded in the Origin subfolder and the edited one in DCIM is an
        // empty file. With invalid image data refused below, that empty file decodes to no bitmap,
        // so revert is reached while no photo is loaded.
        seed(new File(dcim, "Origin"), "IMG_0001.JPG");
        new FileOutputStream(new File(dcim, "IMG_0001.JPG")).close();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: no picture from it
        ActivityController<ImageActivity> pager = Robolectric.buildActivity(ImageActivity.class,
                new Intent().putExtra("image_address", new String[] {"IMG_0001.JPG"}).putExtra("mode", "local")).setup();
        // Gives the page time to try the empty file before the menu is used.
        AndroidHost.run(500);
        Fragment page = pager.get().getSupportFragmentManager().getFragments().get(0);
        // Viewing the original opens the page's action mode; the test reads the private actionMode
        // and actionModeCallback fields and calls onActionItemClicked with the revert item
        // directly.
        shadowOf(pager.get()).clickMenuItem(R.id.action_view_origin);
        ActionMode mode = (ActionMode) field(page, "actionMode");
        ((ActionMode.Callback) field(page, "actionModeCallback")).onActionItemClicked(mode, mode.getMenu().findItem(R.id.revert));
        ImageView photo = (ImageView) page.getView().findViewById(R.id.show_photo);
        // 320 is the width the seeded original decodes to, so the page now shows the original
        // instead of nothing.
        assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        pager.pause().stop().destroy();
    }

    @Test
    public void selectAllAfterACollapseSelectsAll() throws Exception {
        seed(dcim, "IMG_0001.JPG", "IMG_0002.JPG");
        main = GalleryScreens.openGallery();
        GridView grid = showTab(main, 2, "local_pictures");
        assertTrue("listed", AndroidHost.waitFor(() -> count(grid) == 2, 10000));
        // The second round checks that select-all still selects both photos after the back press
        // closed the first selection.
        for (int round = 1; round <= 2; round++) {
            longPress(grid, 0);
            // Menu button 1 is select-all on this page, as the checked count of 2 confirms.
            menuButton(grid, 1).performClick();
            assertEquals("selection " + round, 2, grid.getCheckedItemCount());
            main.get().onBackPressed();
            AndroidHost.run(500);
        }
    }

    /**
     * getDeclaredField searches only the object's own runtime class, not its superclasses, so the
     * field must be declared there or NoSuchFieldException is thrown; setAccessible lets a private
     * field be read.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}

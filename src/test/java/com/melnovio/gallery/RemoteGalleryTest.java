/*
 * Runs the Gallery tab's drone-side pages with Robolectric against a drone that
 * AndroidHost.startDrone serves from a temporary folder, in which each test seeds photo, video or
 * DCIM/PHOTO files. openGallery joins an SSID, binds the Wi-Fi daemon, opens MainActivity and
 * returns the remote pictures grid. Tests then select cells, press selection-menu buttons and poll
 * AndroidHost.waitFor for toasts, dialogs and files. To force failures, several tests stop the
 * drone and put a small FTP server on its address, run by answerLogin or dropAfterLogin on a
 * separate thread, or a silent socket on loopback. tearDown destroys any activity left in main,
 * then the daemon and the drone.
 */
package com.melnovio.gallery;

import static com.melnovio.gallery.GalleryScreens.chooseShareApp;
import static com.melnovio.gallery.GalleryScreens.count;
import static com.melnovio.gallery.GalleryScreens.installShareApp;
import static com.melnovio.gallery.GalleryScreens.longPress;
import static com.melnovio.gallery.GalleryScreens.menuButton;
import static com.melnovio.gallery.GalleryScreens.seed;
import static com.melnovio.gallery.GalleryScreens.tap;
import static com.melnovio.gallery.GalleryScreens.thumbnails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.airselfie2.AndroidHost;
import com.melnovio.airselfie2.MainActivity;
import com.melnovio.airselfie2.R;
import com.melnovio.cache.CachePaths;
import com.melnovio.cache.ImageLoader;
import com.melnovio.cache.RemoteBigImageLoader;
import com.melnovio.cache.ThumbnailFileCache;
import com.dalrorio.network.FtpClient;
import com.melnovio.gallery.details.ImageActivity;
import com.melnovio.widget.LocalVideoPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import drone.DroneStandIn;

/** J15: the Gallery tab's drone pages against the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteGalleryTest {

    /**
     * A fresh folder for each test holds the drone's files, so no test sees another's photos.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DroneStandIn drone;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws IOException {
        // Started before every test, including those that stop it again to put their own server on
        // its address.
        drone = AndroidHost.startDrone(folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        // main is null when a test already destroyed the activity itself.
        if (main != null) {
            main.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
        drone.stop();
    }

    @Test
    public void mainFamilyListsDownloadsAndDeletesPhotos() throws Exception {
        File photos = new File(folder.getRoot(), "photo");
        // The main SSID's tests seed the photo folder; the other SSID's test seeds DCIM/PHOTO.
        seed(photos, "IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.JPG");
        GridView grid = openGallery(AndroidHost.MAIN_SSID);

        assertTrue("listed", AndroidHost.waitFor(() -> count(grid) == 3, 10000));
        // Position 0 holds the highest-numbered name, so the drone listing is shown in descending
        // order.
        assertEquals("IMG_0003.JPG", grid.getItemAtPosition(0));
        assertTrue("thumbnails", AndroidHost.waitFor(() -> thumbnails(grid).equals("240 200 160"), 10000));
        // The no_file_group hint shares the grid's parent and must stay hidden while photos are
        // listed.
        View hint = ((View) grid.getParent()).findViewById(R.id.no_file_group);
        assertFalse("empty-page hint over the photos", hint.isShown());

        // Selects IMG_0003 and IMG_0002; menu button 1 downloads them into the app's DCIM
        // directory, and IMG_0001, left unselected, must not appear there.
        longPress(grid, 0);
        tap(grid, 1);
        menuButton(grid, 1).performClick();
        assertTrue("summary", AndroidHost.waitFor(
                () -> "Done".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The last progress dialog is left on the second file: its message reads file 2 of 2, and
        // its maximum equals that file's length, so progress is counted in bytes of the current
        // file.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("IMG_0002.JPG (2/2)", shadowOf(progress).getMessage().toString());
        assertEquals(new File(photos, "IMG_0002.JPG").length(), progress.getMax());
        File dcim = new File(CachePaths.getDcimAppDir());
        assertEquals(new File(photos, "IMG_0003.JPG").length(), new File(dcim, "IMG_0003.JPG").length());
        assertEquals(new File(photos, "IMG_0002.JPG").length(), new File(dcim, "IMG_0002.JPG").length());
        assertFalse(new File(dcim, "IMG_0001.JPG").exists());

        // Cleared so the download's Done toast cannot satisfy the wait for the delete's.
        ShadowToast.reset();
        AndroidHost.run(500);
        // Selects IMG_0001 at position 2 alone; menu button 2 deletes it on the drone and leaves
        // IMG_0002 in place.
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
        // The other SSID family lists and downloads over HTTP rather than FTP.
        GridView grid = openGallery(AndroidHost.NOVATEK_SSID);

        assertTrue("listed", AndroidHost.waitFor(() -> count(grid) == 2, 10000));
        assertTrue("thumbnails", AndroidHost.waitFor(() -> thumbnails(grid).equals("160 160"), 10000));

        // Position 1 is the older name, 2024_0101_120000_001.JPG, the one checked in DCIM after
        // the download.
        longPress(grid, 1);
        menuButton(grid, 1).performClick();
        assertTrue("summary", AndroidHost.waitFor(
                () -> "Done".equals(ShadowToast.getTextOfLatestToast()), 10000));
        File saved = new File(CachePaths.getDcimAppDir(), "2024_0101_120000_001.JPG");
        assertEquals(new File(photos, "2024_0101_120000_001.JPG").length(), saved.length());

        // Cleared so the download's toast cannot end the wait for the delete's.
        ShadowToast.reset();
        AndroidHost.run(500);
        // Position 0, the newer name, is deleted, which leaves one cell.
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
        tap(grid, 0);
        // The tap only records the start intent, so ImageActivity is built from it here.
        ActivityController<ImageActivity> big = Robolectric.buildActivity(ImageActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        View page = big.get().getSupportFragmentManager().getFragments().get(0).getView();
        ImageView photo = (ImageView) page.findViewById(R.id.show_photo);
        assertTrue("shown", AndroidHost.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 320, 10000));
        // The circular bar's private progress field is read by reflection; 100 means the big image
        // has finished loading.
        View bar = page.findViewById(R.id.circle_progressbar);
        Field progress = bar.getClass().getDeclaredField("progress");
        progress.setAccessible(true);
        assertEquals(100, progress.getInt(bar));

        // The saved file's length is checked right after the click with no wait, so the copy is
        // complete by the time clickMenuItem returns.
        shadowOf(big.get()).clickMenuItem(R.id.action_download);
        File saved = new File(CachePaths.getDcimAppDir(), "IMG_0001.JPG");
        assertEquals(new File(photos, "IMG_0001.JPG").length(), saved.length());

        // Shared from mobile data, off the drone's Wi-Fi.
        AndroidHost.leaveWifi();
        installShareApp(big.get(), Intent.ACTION_SEND, "image/*");
        shadowOf(big.get()).clickMenuItem(R.id.action_share);
        Uri stream = chooseShareApp(big.get()).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must point at a file as long as the saved copy; the message carries
        // the URI so a failure shows what was shared.
        assertEquals("shared " + stream, saved.length(), new File(stream.getPath()).length());

        // Pausing and resuming the screen must leave the shown bitmap usable, not recycled.
        big.pause().resume();
        AndroidHost.run(500);
        assertFalse("recycled", ((BitmapDrawable) photo.getDrawable()).getBitmap().isRecycled());
        big.pause().stop().destroy();
    }

    @Test
    public void selectAllAfterACollapseSelectsAll() throws Exception {
        seed(new File(folder.getRoot(), "photo"), "IMG_0001.JPG", "IMG_0002.JPG");
        GridView grid = openGallery(AndroidHost.MAIN_SSID);
        assertTrue("listed", AndroidHost.waitFor(() -> count(grid) == 2, 10000));
        for (int round = 1; round <= 2; round++) {
            longPress(grid, 0);
            // Menu button 0 is select-all on the remote page, unlike the local page, where it is
            // 1; the back press closes the selection between rounds.
            menuButton(grid, 0).performClick();
            assertEquals("selection " + round, 2, grid.getCheckedItemCount());
            main.get().onBackPressed();
            AndroidHost.run(500);
        }
    }

    @Test
    public void downloadWhileThumbnailsLoadGetsEveryPhoto() throws Exception {
        File photos = new File(folder.getRoot(), "photo");
        String[] names = new String[9];
        // i + 1 runs from 1 to 9, giving IMG_0001.JPG to IMG_0009.JPG; a tenth entry would give
        // IMG_00010.JPG, so this pattern holds only for fewer than ten names.
        for (int i = 0; i < names.length; i++) {
            names[i] = "IMG_000" + (i + 1) + ".JPG";
        }
        seed(photos, names);
        GridView grid = openGallery(AndroidHost.MAIN_SSID);
        // The grid must also have child views, since the long press below is given the first
        // child.
        assertTrue("listed", AndroidHost.waitFor(() -> count(grid) == 9 && grid.getChildCount() > 0, 10000));
        // all of them downloaded at once, while the first thumbnails come in
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        menuButton(grid, 0).performClick();
        menuButton(grid, 1).performClick();
        // Waits up to 20 s for any toast and only then requires Done, so a failure summary appears
        // as the assertion's actual value.
        assertTrue("summary", AndroidHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        for (String name : names) {
            assertEquals(name, new File(photos, name).length(),
                    new File(CachePaths.getDcimAppDir(), name).length());
        }
        // Thumbnail loading must still complete after the download has run alongside it.
        assertTrue("thumbnails", AndroidHost.waitFor(() -> thumbnails(grid).equals("480 440 400 360"), 5000));
    }

    @Test
    public void videoPlaysOnceDownloaded() throws Exception {
        File videos = new File(folder.getRoot(), "video");
        videos.mkdirs();
        // Two zero-filled videos of 4096 and 300000 bytes, so a played file can be matched to its
        // source by length.
        Files.write(new File(videos, "VID_0001.MP4").toPath(), new byte[4096]);
        Files.write(new File(videos, "VID_0002.MP4").toPath(), new byte[300000]);
        openGallery(AndroidHost.MAIN_SSID);
        // The remote videos page is tab 1 of the gallery.
        GridView grid = GalleryScreens.showTab(main, 1, "remote_videos");
        assertTrue("listed", AndroidHost.waitFor(() -> count(grid) == 2, 10000));
        // Issue 18: listing fetches no video into the thumbnail cache; each shows the placeholder.
        AndroidHost.run(1500);
        // After 1.5 s of listing, the thumbnail cache directory must hold no files, so no video
        // bytes were fetched for thumbnails.
        assertEquals(0, new File(new ThumbnailFileCache(main.get()).getDirectory()).list().length);
        for (int i = 0; i < 2; i++) {
            View cell = grid.getChildAt(i);
            // Each of the two cells shows the download badge and the loading placeholder drawable.
            assertTrue("download badge", cell.findViewById(R.id.item_download).isShown());
            assertEquals(R.drawable.img_photo_loading,
                    shadowOf(((ImageView) cell.findViewById(R.id.item_image)).getDrawable()).getCreatedFromResId());
        }
        // Tapping a video not yet on the phone only shows the download-first hint.
        tap(grid, 0);
        assertEquals(main.get().getString(R.string.gallery_hint_video_download_first),
                ShadowToast.getTextOfLatestToast());

        // Only the first video is selected and downloaded with button 1; tapping it afterwards
        // must start LocalVideoPlayerActivity.
        longPress(grid, 0);
        menuButton(grid, 1).performClick();
        assertTrue("summary", AndroidHost.waitFor(
                () -> "Done".equals(ShadowToast.getTextOfLatestToast()), 10000));
        AndroidHost.run(500);
        tap(grid, 0);
        Intent play = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LocalVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The last path segment of the played file names the drone's file, so the two lengths must
        // match, either 4096 or 300000 bytes.
        assertEquals(new File(videos, play.getData().getLastPathSegment()).length(),
                new File(play.getData().getPath()).length());
    }

    @Test
    public void droneWithoutPhotosIsNotTakenForNoConnection() throws Exception {
        // Nothing is seeded, so the drone answers with an empty listing.
        GridView grid = openGallery(AndroidHost.MAIN_SSID);
        TextView hint = (TextView) ((View) grid.getParent()).findViewById(R.id.no_pictures_action_view);
        // The result of waitFor is not checked; the assertion below reports the hint's text if it
        // never empties.
        AndroidHost.waitFor(() -> hint.getText().length() == 0, 5000);
        assertEquals("", hint.getText().toString());
        // The hint is shown but holds no text, so an empty drone does not bring up a message with
        // text.
        assertTrue(hint.isShown());
    }

    /** Issue 25: leaving the screen while an FTP download runs does not crash the app. */
    @Test
    public void leavingDuringAnFtpDownloadDoesNotCrash() throws Exception {
        seed(new File(folder.getRoot(), "photo"), "IMG_0001.JPG");
        GridView grid = openGallery(AndroidHost.MAIN_SSID);
        assertTrue("thumbnail", AndroidHost.waitFor(() -> count(grid) == 1 && thumbnails(grid).equals("160"), 10000));
        // downloadThread is private to RemoteGalleryFragment and is read by reflection.
        Field thread = RemoteGalleryFragment.class.getDeclaredField("downloadThread");
        thread.setAccessible(true);
        Thread download;
        // The download waits for the FTP link while the screen goes away.
        synchronized (FtpClient.getInstance()) {
            longPress(grid, 0);
            menuButton(grid, 1).performClick();
            // The thread is taken from the remote_pictures fragment nested under the Gallery tab
            // while the activity still exists, because the lookup by tag needs a live activity.
            download = (Thread) thread.get(main.get().getSupportFragmentManager().findFragmentByTag("Gallery")
                    .getChildFragmentManager().findFragmentByTag("remote_pictures"));
            main.pause().stop().destroy();
            // Cleared so tearDown does not destroy the activity a second time.
            main = null;
        }
        // Leaving the synchronized block releases the FTP client, so the download carries on after
        // the screen is gone; join waits up to 10 s for it to end.
        download.join(10000);
        // A crash would be written to aircam/crash/crash.log under external storage, so its
        // absence means the download thread ended without crashing.
        assertFalse("crashed", new File(Environment.getExternalStorageDirectory(), "aircam/crash/crash.log").exists());
    }

    /** Issue 25: 78: a download asked for again while a cancelled one still runs starts no second one. */
    @Test
    public void downloadAskedAgainWhileACancelledOneRunsStartsNoOther() throws Exception {
        seed(new File(folder.getRoot(), "photo"), "IMG_0001.JPG");
        GridView grid = openGallery(AndroidHost.MAIN_SSID);
        assertTrue("thumbnail", AndroidHost.waitFor(() -> count(grid) == 1 && thumbnails(grid).equals("160"), 10000));
        // The download waits for the FTP link beyond the cancel's wait.
        synchronized (FtpClient.getInstance()) {
            longPress(grid, 0);
            menuButton(grid, 1).performClick();
            // Cancelling the progress dialog while its thread still waits on the FTP client leaves
            // that thread running.
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            progress.cancel();
            AndroidHost.run(100);
            menuButton(grid, 1).performClick();
            // The latest dialog is still the cancelled one, now hidden; a new download would have
            // shown a fresh dialog and failed this check.
            assertFalse("second download", ShadowDialog.getLatestDialog().isShowing());
        }
        // and the first keeps its cancel
        AndroidHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        // The expected toast is the cancelled wording with 0 files downloaded.
        assertEquals(main.get().getString(R.string.gallery_operate_cancelled, 0,
                main.get().getString(R.string.gallery_downloaded)), ShadowToast.getTextOfLatestToast());
    }

    /** Issue 25: a transfer the drone breaks off counts as a file not downloaded. */
    @Test
    public void transferBrokenOffCountsAsFailed() throws Exception {
        seed(new File(folder.getRoot(), "photo"), "IMG_0001.JPG");
        GridView grid = openGallery(AndroidHost.MAIN_SSID);
        assertTrue("thumbnail", AndroidHost.waitFor(() -> count(grid) == 1 && thumbnails(grid).equals("160"), 10000));
        // Stopping the drone frees port 21 on its address for the server opened below.
        drone.stop();
        // In the drone's place, an FTP server that takes the login, then drops the link.
        try (ServerSocket ftp = new ServerSocket(21, 5, InetAddress.getByName(AndroidHost.droneHost()))) {
            new Thread(() -> dropAfterLogin(ftp)).start();
            longPress(grid, 0);
            menuButton(grid, 1).performClick();
            AndroidHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        }
        // The single selected photo could not be fetched, so the summary counts 1 of 1 as failed.
        assertEquals("1 of 1 files could not be downloaded", ShadowToast.getTextOfLatestToast());
    }

    /** Issue 25: a second load of a big image still loading, the first without a callback, is told the result once. */
    @Test
    public void secondLoadOfAPendingImageIsToldTheResult() throws Exception {
        // A one-element array lets the anonymous callback record what it was told, since the
        // locals it reads must be effectively final.
        String[] told = new String[1];
        String url;
        // A server that never answers keeps the first load pending.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            url = "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/IMG_0001.JPG";
            RemoteBigImageLoader loader = new RemoteBigImageLoader(RuntimeEnvironment.getApplication());
            loader.onPathReady(CachePaths.getCacheDir());
            // The first load passes a null callback, so only the second caller can be told the
            // result.
            loader.load(url, false, null);
            AndroidHost.run(500); // the first load is under way
            loader.load(url, false, new ImageLoader.LoadCallback() {
                @Override
                public void onProgress(int pos) {
                }

                @Override
                public void onLoaded(Bitmap bmp, String loaded) {
                    // The first call records the URL; any further call replaces it with "told
                    // twice", which fails the last assertion.
                    told[0] = told[0] == null ? loaded : "told twice";
                }
            });
        }
        // The server gone, the load fails, and the second caller is told.
        assertTrue("told", AndroidHost.waitFor(() -> told[0] != null, 10000));
        // the running load, promoted, is not run again (issue 25: 77)
        AndroidHost.run(1000);
        // After one more second, told[0] must still be the URL, proving exactly one callback.
        assertEquals(url, told[0]);
    }

    /** Issue 24: 61, 66: a listing that fails ends the FTP session. */
    @Test
    public void failedListingEndsTheFtpSession() throws Exception {
        // Stopping the drone frees port 21 on its address for the server below.
        drone.stop();
        InetAddress host = InetAddress.getByName(AndroidHost.droneHost());
        // In the drone's place, an FTP server that takes the login and points data requests at a closed port.
        int closedPort;
        // An ephemeral port is bound and closed at once, leaving a port number with nothing
        // listening on it.
        try (ServerSocket closed = new ServerSocket(0, 1, host)) {
            closedPort = closed.getLocalPort();
        }
        // The PASV reply gives the address as four comma-separated numbers and the port as two
        // bytes: for port 50123, 50123 >> 8 is 195 and 50123 & 255 is 203, and 195 × 256 + 203 =
        // 50123.
        String pasv = "227 Entering Passive Mode (" + host.getHostAddress().replace('.', ',') + ","
                + (closedPort >> 8) + "," + (closedPort & 255) + ")";
        // Counts the FTP control links the app has closed, as seen by answerLogin.
        AtomicInteger ended = new AtomicInteger();
        try (ServerSocket ftp = new ServerSocket(21, 5, host)) {
            new Thread(() -> answerLogin(ftp, pasv, ended)).start();
            // The data link to the closed port fails, so listFiles returns null, and the app must
            // close its session, bringing ended to 1.
            assertNull(FtpClient.getInstance().listFiles("/photo/"));
            assertTrue("listing's session ended", AndroidHost.waitFor(() -> ended.get() == 1, 2000));
            // A download on the same failure throws IOException and must end its own session too,
            // bringing ended to 2.
            assertThrows(IOException.class, () -> FtpClient.getInstance().download("/photo/IMG_0001.JPG",
                    new File(folder.getRoot(), "IMG_0001.JPG").getPath(), null));
            assertTrue("download's session ended", AndroidHost.waitFor(() -> ended.get() == 2, 2000));
        }
    }

    /** Answers an FTP login and a data request with the reply given; counts the links the app ends. */
    private static void answerLogin(ServerSocket server, String pasv, AtomicInteger ended) {
        // Each accepted link gets the 220 greeting; after that a PASV command gets the given
        // reply, SYST gets 215 UNIX, and anything else gets 200. When the app closes the link,
        // readLine returns null and the link is counted; closing the server makes accept throw,
        // which ends the loop.
        try {
            while (true) {
                try (Socket link = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()));
                    Writer out = new OutputStreamWriter(link.getOutputStream());
                    out.write("220 ready\r\n");
                    out.flush();
                    for (String line; (line = in.readLine()) != null; ) {
                        out.write(line.startsWith("PASV") ? pasv + "\r\n"
                                : line.startsWith("SYST") ? "215 UNIX\r\n" : "200 ok\r\n");
                        out.flush();
                    }
                    ended.incrementAndGet();
                }
            }
        } catch (IOException closed) {
            // the test is over
        }
    }

    /** Answers an FTP login, then closes the link at the first data request. */
    private static void dropAfterLogin(ServerSocket server) {
        // line starts empty, so the first write is the 220 greeting and each later command gets
        // 200. The loop stops at the first PASV or EPSV, or at end of stream, and
        // try-with-resources then closes the link without answering that request.
        try {
            while (true) {
                try (Socket link = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()));
                    Writer out = new OutputStreamWriter(link.getOutputStream());
                    String line = "";
                    do {
                        out.write(line.isEmpty() ? "220 ready\r\n" : "200 ok\r\n");
                        out.flush();
                    } while ((line = in.readLine()) != null && !line.startsWith("PASV") && !line.startsWith("EPSV"));
                }
            }
        } catch (IOException closed) {
            // the test is over
        }
    }

    /** Starts the app on the Gallery tab with the phone on the drone's Wi-Fi. */
    private GridView openGallery(String ssid) throws IOException {
        // Sets main, so tearDown destroys the activity; the grid is found in the remote_pictures
        // fragment nested in the Gallery tab's child fragment manager.
        AndroidHost.joinWifi(ssid);
        AndroidHost.bindWiFiDaemon();
        main = GalleryScreens.openGallery();
        Fragment tabs = main.get().getSupportFragmentManager().findFragmentByTag("Gallery");
        Fragment page = tabs.getChildFragmentManager().findFragmentByTag("remote_pictures");
        return (GridView) page.getView().findViewById(R.id.gridView);
    }
}

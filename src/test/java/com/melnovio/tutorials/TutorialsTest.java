/*
 * Exercises the Tutorial tab and the video players with Robolectric. MainActivity is opened on a
 * tab, and TutorialVideoActivity and TutorialPdfActivity are built from the intents its rows
 * record; VideoPlayerActivity is handed an HTTP URL. serve puts the bundled tutorial video on a
 * local HttpServer and counts requests in fetches, so tests can tell whether the proxy cache or
 * the player went to the network. Every activity goes through start, which keeps its controller in
 * screens for tearDown to destroy unless the test already did. One test reshapes
 * ConnectivityManager's networks to check which network the process is bound to as tabs change.
 */
package com.melnovio.tutorials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.danikula.videocache.HttpProxyCacheServer;
import com.melnovio.airselfie2.AirSelfie2Application;
import com.melnovio.airselfie2.AndroidHost;
import com.melnovio.airselfie2.MainActivity;
import com.melnovio.airselfie2.R;
import com.melnovio.widget.VideoPlayerActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** J17 Tutorials: the Tutorial tab, its video (through the proxy cache) and PDFs; the video player. */
@RunWith(RobolectricTestRunner.class)
public class TutorialsTest {

    /**
     * Holds every controller start builds, in order, so tearDown can close them all and tests can
     * reach a screen by index.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Set by serve; stays null in tests that serve nothing.
     */
    private HttpServer web;
    /** Requests the web server (the internet, or the drone's HTTP) got for the video. */
    private final AtomicInteger fetches = new AtomicInteger();

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Some tests destroy their own screen, so tearDown skips a second destroy.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        AndroidHost.destroyWiFiDaemon();
        if (web != null) {
            web.stop(0);
        }
    }

    @Test
    public void tutorialTabPlaysTheVideoAndShowsManualAndFaqPages() throws Exception {
        AndroidHost.bindWiFiDaemon();
        // The current_fragment extra opens MainActivity straight on the Tutorial tab.
        MainActivity main = start(MainActivity.class, new Intent().putExtra("current_fragment", "Tutorial"));

        // click returns the intent the row recorded; start then builds the activity from it.
        Intent videoIntent = click(main, "Tutorial video");
        VideoView video = start(TutorialVideoActivity.class, videoIntent).findViewById(R.id.video_view);
        assertTrue(AndroidHost.waitFor(video::isPlaying, 3000));
        // The view plays the same URI the tab put in the intent.
        assertEquals(videoIntent.getDataString(), shadowOf(video).getVideoPath());

        // The bundled one-page PDFs, from the copies the Application keeps in storageDir; the page
        // count shows in the action bar (issue 17).
        assertEquals(" 1 / 1", pdfBarTitle(click(main, "User manual")));
        assertEquals(" 1 / 1", pdfBarTitle(click(main, "FAQ")));
        // A three-page manual copied over the stored one.
        Files.write(Paths.get(((AirSelfie2Application) main.getApplication()).storageDir, "instruction_manual.pdf"),
                ("%PDF-1.4\n" + "<</Type /Page>>\n".repeat(3) + "<</Type /Pages /Count 3>>\n%%EOF").getBytes());
        assertEquals(" 1 / 3", pdfBarTitle(click(main, "User manual")));
    }

    private String pdfBarTitle(Intent intent) {
        // The action bar must be showing for its title to carry the page count.
        ActionBar bar = start(TutorialPdfActivity.class, intent).getActionBar();
        assertTrue(bar.isShowing());
        return bar.getTitle().toString();
    }

    @Test
    public void videoPausedByLeavingGoesOnWhenBack() {
        // An android.resource URI made of the package name and raw resource id points the player
        // at the video bundled in the app.
        String bundled = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName()
                + "/" + R.raw.tutorial_video;
        VideoView video = start(TutorialVideoActivity.class, videoIntent(bundled)).findViewById(R.id.video_view);
        assertTrue(AndroidHost.waitFor(video::isPlaying, 3000));
        // After a seek to 700 ms, pausing the screen stops playback, and resuming must restart it
        // at the same position.
        video.seekTo(700);
        screens.get(0).pause();
        assertFalse(video.isPlaying());
        screens.get(0).resume();
        assertTrue(video.isPlaying());
        assertEquals(700, video.getCurrentPosition());
    }

    @Test
    public void remoteVideoStreamsWhileCachedThenPlaysFromTheCacheWithoutInternet() throws Exception {
        String url = serve("/tutorial.mp4");
        VideoView first = start(TutorialVideoActivity.class, videoIntent(url)).findViewById(R.id.video_view);
        assertTrue(AndroidHost.waitFor(first::isPlaying, 3000));
        // The first start streams the original URL while the proxy caches it in the background.
        assertEquals(url, shadowOf(first).getVideoPath());
        HttpProxyCacheServer proxy = AirSelfie2Application.getRequestQueue(RuntimeEnvironment.getApplication());
        assertTrue(AndroidHost.waitFor(() -> proxy.isCached(url), 5000));

        // On the drone's Wi-Fi there is no internet: the cached video still plays...
        AndroidHost.joinWifi(AndroidHost.MAIN_SSID);
        // With no internet on the drone's Wi-Fi, the cached copy plays from a file: path.
        VideoView second = start(TutorialVideoActivity.class, videoIntent(url)).findViewById(R.id.video_view);
        assertTrue(AndroidHost.waitFor(second::isPlaying, 3000));
        assertTrue(shadowOf(second).getVideoPath().startsWith("file:"));

        // ...and one not cached shows the no-internet hint, whose OK closes the screen.
        TutorialVideoActivity third = start(TutorialVideoActivity.class, videoIntent(url + "?other"));
        // The "?other" query makes a URL the proxy has not cached; serve's handler would still
        // answer it, since HttpServer matches contexts on the path alone.
        assertTrue(AndroidHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 3000));
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(third.getString(R.string.hint_no_internet),
                ((TextView) hint.findViewById(android.R.id.message)).getText().toString());
        // Pressing OK must finish the screen within a second.
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AndroidHost.waitFor(third::isFinishing, 1000));
    }

    /** Issue 14 item 12: the delayed start must not run for a screen already closed. */
    @Test
    public void videoClosedBeforeItStartsIsNotFetched() throws Exception {
        String url = serve("/closed.mp4");
        start(TutorialVideoActivity.class, videoIntent(url));
        // The screen is destroyed before its delayed start has run.
        screens.get(0).pause().stop().destroy();
        // Advances the main looper 1.5 s, so any delayed start would have fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // waitFor must run the full 2 s without seeing a request, so fetches stays at 0.
        assertFalse("a closed screen fetched the video", AndroidHost.waitFor(() -> fetches.get() > 0, 2000));
    }

    /** Issue 14 item 11: once the proxy holds the whole video, the player plays the cached copy. */
    @Test
    public void playerPlaysTheProxyCachedVideo() throws Exception {
        // The path mimics a drone movie path on the local server.
        String url = serve("/DCIM/MOVIE/clip.mp4");
        start(VideoPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        HttpProxyCacheServer proxy = AirSelfie2Application.getRequestQueue(RuntimeEnvironment.getApplication());
        // fetched twice: by the proxy caching it and by the player streaming it meanwhile
        assertTrue(AndroidHost.waitFor(() -> proxy.isCached(url) && fetches.get() == 2, 5000));

        // A second player for the same URL must be served from the cache, so no third request
        // arrives within a second.
        start(VideoPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        assertFalse("the cached video was fetched again", AndroidHost.waitFor(() -> fetches.get() > 2, 1000));
    }

    /**
     * The gallery leaves the process on the drone's Wi-Fi while shown, and binds it back to a cellular
     * network with internet, when there is one, once left (AirSelfie2Application.rebindNetwork).
     */
    @Test
    public void leavingTheGalleryBindsTheProcessToCellularInternet() {
        // Opening the gallery first and then switching to the tutorial tab is what leaving the
        // gallery means here.
        AndroidHost.bindWiFiDaemon();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        MainActivity main = start(MainActivity.class, new Intent().putExtra("current_fragment", "Gallery"));
        main.findViewById(R.id.navigation_tutorial).performClick();
        AndroidHost.run(200);
        // The emulated cellular network starts without internet capability, so leaving the gallery
        // binds nothing.
        assertEquals("no cellular network has internet yet", null, cm.getBoundNetworkForProcess());

        Network cellular = null;
        // The loop keeps the last cellular network that getAllNetworks returns.
        for (Network network : cm.getAllNetworks()) {
            if (cm.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                cellular = network;
            }
        }
        // A copy of its capabilities with INTERNET added is set back through the shadowed manager,
        // turning it into a cellular network with internet.
        NetworkCapabilities internet = new NetworkCapabilities(cm.getNetworkCapabilities(cellular));
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cellular, internet);
        main.findViewById(R.id.navigation_gallery).performClick();
        AndroidHost.run(200);
        // While the gallery shows, the process stays unbound even though cellular internet is now
        // available.
        assertEquals(null, cm.getBoundNetworkForProcess());
        main.findViewById(R.id.navigation_tutorial).performClick();
        AndroidHost.run(200);
        // Leaving the gallery now binds the process to that cellular network.
        assertEquals(cellular, cm.getBoundNetworkForProcess());
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume; the controller is recorded before anything else can
        // fail, so tearDown still closes it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        AndroidHost.run(100);
        return controller.get();
    }

    private static Intent videoIntent(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), TutorialVideoActivity.class)
                .setDataAndType(Uri.parse(url), "video/*");
    }

    /** Taps the row showing the text and returns the screen it starts. */
    private static Intent click(Activity activity, String text) {
        // The text must be on screen: find returns null otherwise and the loop below would throw.
        // The loop climbs from the matching TextView to its first clickable ancestor, the row that
        // owns the click.
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Robolectric records the started intent instead of launching the screen, so it is
        // returned for start to build.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View find(View view, String text) {
        // Searches depth first in child order and returns the first TextView whose text equals the
        // given string exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Serves the bundled tutorial video's bytes at the path on this machine's loopback. */
    private String serve(String path) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] video;
        try (InputStream in = app.getResources().openRawResource(R.raw.tutorial_video)) {
            video = in.readAllBytes();
        }
        // Port 0 takes a free port on AndroidHost.droneHost(); the returned URL reads the port
        // back from the bound address.
        web = HttpServer.create(new InetSocketAddress(AndroidHost.droneHost(), 0), 0);
        web.createContext(path, exchange -> {
            // Every request counts, whether from the proxy or the player, and each gets the whole
            // video with status 200 and its exact length.
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(video);
            }
        });
        web.start();
        return "http://" + AndroidHost.droneHost() + ":" + web.getAddress().getPort() + path;
    }
}

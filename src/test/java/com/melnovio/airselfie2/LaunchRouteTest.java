/*
 * Tests WelcomeActivity's routing at start. idle advances Robolectric's paused main looper in
 * steps, and the test reads the next activity each screen asked to start. launch builds the splash
 * from the intent the launcher sends; started advances time and asserts which screen came next;
 * next also builds that screen so the route can go on. The route depends on the locale and on the
 * first_entry_key and is_policy_read_key flags in the app_settings preferences. Each controller
 * built is kept in built for tearDown to close.
 */
package com.melnovio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * J1: the launcher's splash shows the version and, a second later, routes to the startup guide,
 * the privacy policy or the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRouteTest {

    /**
     * Screens in the order they were built; a test that destroys one itself removes it from here
     * first, so tearDown skips it.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();


    @After
    public void tearDown() {
        for (ActivityController<?> controller : built) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void firstRunShowsTheGuideAndSkipOpensTheMainScreen() {
        WelcomeActivity welcome = launch();
        assertEquals("Version 1.0", ((TextView) welcome.findViewById(R.id.version)).getText().toString());
        idle(900);
        // At 900 ms nothing has been started; the guide follows within the next 100 ms, so the
        // splash waits a full second.
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        StartupGuideActivity guide = next(welcome, StartupGuideActivity.class, 100);

        View skip = guide.findViewById(R.id.video_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Playback starts about a second after the guide opens, not when it is created.
        idle(1000);
        VideoView video = guide.findViewById(R.id.video_view);
        assertTrue(video.isPlaying());
        // The video is the raw app_guide resource, addressed under the app's package.
        assertEquals("android.resource://com.melnovio.airselfie2/" + R.raw.app_guide,
                shadowOf(video).getVideoURIString());
        // Skip finishes the guide and starts the main screen at once, with no time passing.
        skip.performClick();
        assertTrue(guide.isFinishing());
        started(guide, MainActivity.class, 0);
    }

    /** Issue 23 find 55: a skip within the first second leaves no playback starting after the guide. */
    @Test
    public void aSkipBeforeThePlaybackStartsLeavesNoPlayback() {
        StartupGuideActivity guide = next(launch(), StartupGuideActivity.class, 1000);
        guide.findViewById(R.id.video_skip).performClick();
        // The guide is destroyed right after the skip, before its delayed playback would begin;
        // taking it out of built keeps tearDown from destroying it again.
        built.remove(built.size() - 1).pause().stop().destroy();
        idle(1000);
        // A full second later the video is still not playing, so the delayed start went away with
        // the page.
        assertFalse(((VideoView) guide.findViewById(R.id.video_view)).isPlaying());
    }

    /** China locale, show_policy set: the guide's end leads to the policy page, then on. */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaFirstRunGoesFromTheGuideEndThroughThePolicy() {
        StartupGuideActivity guide = next(launch(), StartupGuideActivity.class, 1000);
        idle(1000);
        // Calling the completion listener directly ends the video without playing it through.
        shadowOf((VideoView) guide.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
        assertTrue(guide.isFinishing());
        PolicyActivity policy = next(guide, PolicyActivity.class, 0);

        Button nextButton = policy.findViewById(R.id.next_step_button);
        CheckBox check = policy.findViewById(R.id.check);
        // Next is enabled only while the box is ticked, and each tick or untick writes
        // is_policy_read_key straight away.
        assertFalse(nextButton.isEnabled());
        check.performClick();
        assertTrue(nextButton.isEnabled());
        assertTrue(prefs().getBoolean("is_policy_read_key", false));
        check.performClick();
        assertFalse(nextButton.isEnabled());
        assertFalse(prefs().getBoolean("is_policy_read_key", true));
        // Ticked again before Next, so the stored flag ends up true.
        check.performClick();
        nextButton.performClick();
        started(policy, MainActivity.class, 0);

        // The next start goes straight to the main screen.
        AndroidHost.freshProcess();
        started(launch(), MainActivity.class, 1000);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaLaterRunWithThePolicyUnreadShowsThePolicy() {
        // first_entry_key false marks a run after the first; is_policy_read_key was never written,
        // so under zh-rCN the splash opens the policy page.
        prefs().edit().putBoolean("first_entry_key", false).commit();
        started(launch(), PolicyActivity.class, 1000);
    }

    /** Elsewhere the policy is never asked for; a splash sent to the background routes once back. */
    @Test
    public void laterRunOpensTheMainScreenOnceTheSplashIsBack() {
        // Without the zh-rCN qualifier and with first_entry_key false, the splash skips both the
        // guide and the policy.
        prefs().edit().putBoolean("first_entry_key", false).commit();
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class,
                launcherIntent()).setup();
        built.add(controller);
        idle(500);
        // Paused at 500 ms and kept in the background for 2 s, the splash starts nothing, even
        // though its second has passed.
        controller.pause();
        idle(2000);
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
        controller.resume();
        // After resume the full second runs again: nothing at 900 ms, then the main screen by 1000
        // ms.
        idle(900);
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
        started(controller.get(), MainActivity.class, 100);
    }

    private WelcomeActivity launch() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class,
                launcherIntent()).setup();
        built.add(controller);
        return controller.get();
    }

    /** What the launcher starts: the app's MAIN / LAUNCHER activity. */
    private static Intent launcherIntent() {
        // Setting the package limits the lookup to this app's launcher activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0)
                .activityInfo.name;
        // Confirms the manifest's launcher entry is WelcomeActivity before the intent is given
        // that resolved class name.
        assertEquals(WelcomeActivity.class.getName(), name);
        return intent.setClassName(RuntimeEnvironment.getApplication(), name);
    }

    /** After the time given, from has started the screen of the type; returns that intent. */
    private static Intent started(Activity from, Class<? extends Activity> type, long millis) {
        idle(millis);
        // getNextStartedActivity removes the intent it returns, so each call sees the next start;
        // with nothing started it returns null and the assert throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** As started, and builds the screen from that intent. */
    private <T extends Activity> T next(Activity from, Class<T> type, long millis) {
        ActivityController<T> controller = Robolectric.buildActivity(type, started(from, type, millis)).setup();
        built.add(controller);
        return controller.get();
    }

    private static void idle(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task due by then, so
        // delayed posts fire in order with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }
}

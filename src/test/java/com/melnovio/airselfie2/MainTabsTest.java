/*
 * Checks MainActivity's bottom navigation with no drone reachable: which fragment the content area
 * shows for each item and for the current_fragment extra, plus the first-run prompt, the event bar
 * hint and Back handling. start builds the activity under an explicit class name in the app's
 * package and idles 100 ms so posted fragment work runs. tap and assertTab follow the same pattern
 * for each tab. The Wi-Fi daemon is bound before each test and destroyed after it, once the
 * activity has been closed.
 */
package com.melnovio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.melnovio.gallery.GalleryTabFragment;
import com.melnovio.tutorials.TutorialWrapFragment;
import com.melnovio.widget.BottomNavigationViewEx;
import com.melnovio.widget.EventBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * J2: MainActivity's bottom bar, the tab chosen by current_fragment, the first-run prompt, the
 * event bar and Back while the registered Busy fragments are busy. No drone: the phone is on no
 * drone Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * The activity under test; recreate and newIntent go through it, so the tests read get() again
     * after them.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        AndroidHost.bindWiFiDaemon();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
    }

    @Test
    public void eachBottomItemShowsItsTabTheEventBarAndThePromptOnce() {
        MainActivity main = start(new Intent());
        BottomNavigationViewEx navigation = main.findViewById(R.id.navigation);
        EventBar eventBar = main.findViewById(R.id.event_bar);
        assertNotNull(navigation);
        assertNotNull(eventBar);

        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("MainFirstInPrompt");
        // The first start shows the dialog tagged MainFirstInPrompt; its OK button dismisses it,
        // and after idling the fragment is gone.
        assertTrue(prompt.getDialog().isShowing());
        prompt.getDialog().findViewById(R.id.first_in_prompt_ok).performClick();
        idle(100);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("MainFirstInPrompt"));

        // Device is the tab shown when no current_fragment extra is given.
        assertTab(main, DeviceFragment.class, R.id.navigation_device);
        tap(main, R.id.navigation_gallery);
        assertTab(main, GalleryTabFragment.class, R.id.navigation_gallery);
        tap(main, R.id.navigation_tutorial);
        assertTab(main, TutorialWrapFragment.class, R.id.navigation_tutorial);
        tap(main, R.id.navigation_settings);
        assertTab(main, SettingsFragment2.class, R.id.navigation_settings);

        // A drone setting without a drone: the hint shows in the event bar, then hides.
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.content).getChildFragmentManager()
                .findFragmentById(R.id.settings_fragment);
        // Formatting needs a drone, so with none connected the tap shows the connect hint in the
        // event bar.
        settings.findPreference("pref_format_sdcard_key").performClick();
        idle(500);
        assertEquals(View.VISIBLE, eventBar.getVisibility());
        assertEquals(main.getString(R.string.hint_connect_drone), eventBar.getText().toString());
        // The hint is visible at 500 ms and hidden again by 4000 ms after the tap.
        idle(3500);
        assertEquals(View.INVISIBLE, eventBar.getVisibility());

        // The tab is kept over recreation, and the prompt is not shown again.
        controller.recreate();
        // recreate replaces the activity, so main is fetched again before the checks.
        main = controller.get();
        idle(100);
        assertTab(main, SettingsFragment2.class, R.id.navigation_settings);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("MainFirstInPrompt"));
    }

    /** The flight screens' recent-photo button: current_fragment=Gallery, new or running. */
    @Test
    public void currentFragmentGallerySelectsTheGalleryTab() {
        // current_fragment Gallery on a new activity selects the gallery tab.
        assertTab(start(new Intent().putExtra("current_fragment", "Gallery")), GalleryTabFragment.class,
                R.id.navigation_gallery);
        tap(controller.get(), R.id.navigation_device);
        assertTab(controller.get(), DeviceFragment.class, R.id.navigation_device);

        // newIntent on the running activity: with Gallery it switches back to the gallery tab, and
        // with no extra the current tab stays.
        controller.newIntent(new Intent(controller.get(), MainActivity.class)
                .putExtra("current_fragment", "Gallery"));
        idle(100);
        assertTab(controller.get(), GalleryTabFragment.class, R.id.navigation_gallery);
        controller.newIntent(new Intent(controller.get(), MainActivity.class));
        idle(100);
        assertTab(controller.get(), GalleryTabFragment.class, R.id.navigation_gallery);
    }

    /** The gallery page's open action menu makes it busy: Back closes the menu, not the app. */
    @Test
    public void backIsSwallowedOnlyWhileEveryRegisteredBusyIsBusy() {
        MainActivity main = start(new Intent().putExtra("current_fragment", "Gallery"));
        FloatingActionsMenu menu = main.findViewById(R.id.action_button);
        // An expanded menu makes the gallery page busy, so Back collapses the menu and the
        // activity stays open.
        menu.expand();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertFalse(menu.isExpanded());

        // Back is swallowed only while every registered Busy is busy; the gallery stopped being
        // busy when its menu collapsed, so one that always reports busy is not enough and Back
        // finishes the activity.
        main.registerBusy(() -> true);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class,
                intent.setClassName("com.melnovio.airselfie2", MainActivity.class.getName())).setup();
        idle(100);
        return controller.get();
    }

    /** A tap on the bottom bar's item. */
    private static void tap(MainActivity main, int itemId) {
        // The item's view inside the navigation bar is clicked, as a user tap would be.
        main.findViewById(R.id.navigation).findViewById(itemId).performClick();
        idle(100);
    }

    private static void assertTab(MainActivity main, Class<? extends Fragment> type, int itemId) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals(type, shown.getClass());
        assertTrue(shown.isVisible());
        // The bar's selected item must match the fragment shown.
        assertEquals(itemId, ((BottomNavigationViewEx) main.findViewById(R.id.navigation)).getSelectedItemId());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

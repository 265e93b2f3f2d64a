/*
 * Hosts four tab fragments (Devices, Gallery, Tutorial, Settings) under a bottom navigation bar,
 * swapping them into one content container by string tag. Tab taps reach showFragment through
 * navigationListener, while launch intents and onNewIntent go through selectTab, which only moves
 * the bar's selection. The current tag is saved in the instance state and restored on re-creation,
 * falling back to Devices. The activity also keeps busy entries that block Back, and forwards text
 * events to an EventBar.
 */
package com.melnovio.airselfie2;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.melnovio.gallery.GalleryTabFragment;
import com.melnovio.settings.AppSettings;
import com.melnovio.tutorials.TutorialWrapFragment;
import com.melnovio.util.PermissionsUtil;
import com.melnovio.widget.BottomNavigationViewEx;
import com.melnovio.widget.EventBar;
import com.melnovio.widget.FirstInPromptFragment;

import java.util.ArrayList;

public class MainActivity extends ConnectionBaseActivity implements BusyUtil.BusyHost {

    private static final String DEVICES_FRAGMENT_TAG = "Devices";
    private static final String GALLERY_FRAGMENT_TAG = "Gallery";
    private static final String SETTINGS_FRAGMENT_TAG = "Settings";
    private static final String TUTORIAL_FRAGMENT_TAG = "Tutorial";

    private BottomNavigationViewEx navigationBar;

    /**
     * Returns true only for the four known menu ids, which tells the bar to mark that item
     * selected; any other id returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.navigation_device:
                    showFragment(DEVICES_FRAGMENT_TAG);
                    return true;
                case R.id.navigation_gallery:
                    showFragment(GALLERY_FRAGMENT_TAG);
                    return true;
                case R.id.navigation_tutorial:
                    showFragment(TUTORIAL_FRAGMENT_TAG);
                    return true;
                case R.id.navigation_settings:
                    showFragment(SETTINGS_FRAGMENT_TAG);
                    return true;

            }
            return false;
        }
    };

    private EventBar eventBar;

    private String defaultTag = "";
    private String currentFragment;

    /**
     * Maps a tag to its bar position: Devices 0, Gallery 1, Tutorial 2, Settings 3, and any other
     * tag, such as "Foo", to 0. It calls setCurrentItem only and never calls showFragment itself.
     */
    private void selectTab(String tag)
    {
        if (DEVICES_FRAGMENT_TAG.equals(tag)) {
            navigationBar.setCurrentItem(0);
        } else if (SETTINGS_FRAGMENT_TAG.equals(tag)) {
            navigationBar.setCurrentItem(3);
        } else if (GALLERY_FRAGMENT_TAG.equals(tag)) {
            navigationBar.setCurrentItem(1);
        } else if (TUTORIAL_FRAGMENT_TAG.equals(tag)) {
            navigationBar.setCurrentItem(2);
        } else {
            navigationBar.setCurrentItem(0);
        }

    }



    /**
     * Reuses a fragment already registered under the tag, otherwise builds one. An unknown tag
     * still gets a DeviceFragment but is stored, and saved in currentFragment, under that unknown
     * tag.
     */
    private void showFragment(String tag) {

        Fragment myFragment = getSupportFragmentManager().findFragmentByTag(tag);
         if (myFragment == null) {
            if (DEVICES_FRAGMENT_TAG.equals(tag)) {
                myFragment = new DeviceFragment();
            } else if (SETTINGS_FRAGMENT_TAG.equals(tag)) {
                myFragment = new SettingsFragment2();
            } else if (GALLERY_FRAGMENT_TAG.equals(tag)) {
                myFragment = new GalleryTabFragment();
            } else if (TUTORIAL_FRAGMENT_TAG.equals(tag)) {
                myFragment = new TutorialWrapFragment();
            } else {
                myFragment = new DeviceFragment();
            }
        }

        // Recorded before the commit so onSaveInstanceState writes the tag last requested here.
        currentFragment = tag;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, myFragment, tag);
        ft.commit();
    }

    /**
     * The flag is set before the dialog is shown, so the prompt appears only while "MainActivity"
     * is still marked as not entered, normally once.
     */
    private void showFirstRunPrompt() {
        AppSettings settings = AppSettings.getInstance(this);
        if (settings.isNotEntered("MainActivity")) {
            settings.setEntered("MainActivity", true);
            FirstInPromptFragment fragment = new FirstInPromptFragment();
            fragment.show(getSupportFragmentManager(),"MainFirstInPrompt");
        }
    }

    /**
     * Busy entries are added and removed only through BusyUtil.
     */
    private ArrayList<BusyUtil.Busy> busyEntries = new ArrayList<>();

    /**
     * BusyHost callbacks; the list grows and shrinks only through these two methods.
     */
    @Override
    public void registerBusy(BusyUtil.Busy busy) {
        BusyUtil.addBusy(busy, busyEntries);
    }
    @Override
    public void unregisterBusy(BusyUtil.Busy busy) {
        BusyUtil.removeBusy(busy, busyEntries);
    }

    /**
     * Each event is wrapped with -1 as its second value; does nothing before onCreate has found
     * the bar.
     */
    public void addEvent(String text) {
        if (eventBar != null) {
            eventBar.addEvent(new EventBar.EventItem( text,  -1 ));
        }

    }

    /**
     * Builds a new item from the same text and -1, so removal depends on how EventBar matches it
     * against the added one.
     */
    public void removeEvent(String text) {
        if (eventBar != null) {
            eventBar.removeEvent(new EventBar.EventItem( text,  -1 ));
        }
    }

    /**
     * These three overrides only delegate to ConnectionBaseActivity.
     */
    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
    }

    @Override
    protected void onConnectionChanged() {
        super.onConnectionChanged();
    }

    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed when BusyUtil.allBusy reports true, so the activity is not left
        // during that work.
        if (!BusyUtil.allBusy(busyEntries)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        navigationBar = (BottomNavigationViewEx)findViewById(R.id.navigation);
       navigationBar.setSmallTextSize(10f);
       navigationBar.setLargeTextSize(10f);
        navigationBar.setItemIconTintList(null);

       // The listener is attached before the initial fragment is chosen below.
       navigationBar.setOnNavigationItemSelectedListener(navigationListener);

        eventBar = (EventBar)findViewById(R.id.event_bar);
        eventBar.setAnimation(2);

        // On re-creation the saved tag wins over any intent extra; a missing or null tag falls
        // back to Devices.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            String tag = savedInstanceState.getString("current_fragment");
            if (tag == null) {
                tag = DEVICES_FRAGMENT_TAG;
            }
            showFragment(tag);
        } else {
            String tag;
            // A non-null extra only selects the tab; a present but null extra, or no extra, shows
            // Devices directly.
            if (getIntent().hasExtra("current_fragment")) {
                tag = getIntent().getStringExtra("current_fragment");
                if (tag == null) {
                    showFragment(DEVICES_FRAGMENT_TAG);
                } else {
                    selectTab(tag);
                }
            } else {
                showFragment(DEVICES_FRAGMENT_TAG);
            }

        }

        // Runs on every creation, including re-creation from saved state, as does the first-run
        // check after it.
        PermissionsUtil.requestAllPermissions(this);

        showFirstRunPrompt();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Events are cleared after super.onDestroy, which has already run by this point.
        eventBar.clearEvents();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same tag handling as a fresh launch; an intent without the extra leaves the current tab
        // as it is.
        if (intent.hasExtra("current_fragment")) {
            String tag = intent.getStringExtra("current_fragment");
            if (tag == null) {
                showFragment(DEVICES_FRAGMENT_TAG);
            } else {
                selectTab(tag);
            }
        }

    }


    /**
     * Both overloads write the same key, so either save path restores the same tab.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_fragment", currentFragment);
    }


    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putString("current_fragment", currentFragment);

    }

}

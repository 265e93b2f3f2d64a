/*
 * Shows a fixed tab bar and swaps a child gallery fragment into the content area for the selected
 * tab. Each page is found by tag in the child fragment manager or created on first use. On a fresh
 * start the remote pictures page shows. After a restore, the saved tab index is reselected, and
 * the restored flag stops the next connection change from switching tabs. While disconnected, the
 * first connection change after a non-restored start selects the tab at index 2.
 */
package com.melnovio.gallery;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.airselfie2.AirSelfie2Application;
import com.melnovio.airselfie2.ConnectionFragment;
import com.melnovio.airselfie2.R;

public class GalleryTabFragment extends ConnectionFragment {

    private TabLayout tabLayout;
    private int selectedTab;
    private boolean restored = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.gallery_tab);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.addOnTabSelectedListener(tabListener);
        // Selecting the saved tab fires tabListener, which shows that tab's page. The restored
        // flag makes the next onConnectionChanged leave that choice alone.
        if (savedInstanceState != null) {
            int currentPage = savedInstanceState.getInt("current_gallery", 0);
            TabLayout.Tab tab = tabLayout.getTabAt(currentPage);
            tab.select();
            restored = true;
            return rootView;
        }
        showPage("remote_pictures");
        return rootView;
    }

    @Override
    protected void onConnectionChanged() {
        super.onConnectionChanged();
        // The auto-switch is skipped once after a restore; clearing the flag afterwards lets later
        // disconnects switch tabs. Selecting the tab fires tabListener, which shows its page.
        if (!restored) {
            if (!connected) {
                tabLayout.getTabAt(2).select();
            }
        }
        this.restored = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AirSelfie2Application) getActivity().getApplication()).rebindNetwork(true);
        Log.i("TEST", "Gallery onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AirSelfie2Application) getActivity().getApplication()).rebindNetwork(false);
        Log.i("TEST", "Gallery onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only onTabSelected updates selectedTab, so 0 is saved if no tab was ever selected.
        outState.putInt("current_gallery", selectedTab);
    }


    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // if activity destroy?
            if (getActivity() == null) {
                return;
            }

            // Tabs are matched by their text against the title strings. A tab that matches none
            // shows no new page but still updates selectedTab.
            if (getActivity().getResources().getString(R.string.gallery_title_remote_pictures)
                    .equals(tab.getText())) {
                showPage("remote_pictures");
            } else if (getActivity().getResources().getString(R.string.gallery_title_remote_videos)
                    .equals(tab.getText())) {
                showPage("remote_videos");
            } else if (getActivity().getResources().getString(R.string.gallery_title_local_pictures)
                    .equals(tab.getText())) {
                showPage("local_pictures");
            } else if (getActivity().getResources().getString(R.string.gallery_title_local_videos)
                    .equals(tab.getText())) {
                showPage("local_videos");
            }

            selectedTab = tab.getPosition();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * An existing fragment with the tag is reused, so its state survives tab switches. An
     * unrecognised tag leaves the fragment null.
     */
    private void showPage(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            if ("remote_videos".equals(tag)) {
                fragment = new RemoteVideoGalleryFragment();
            } else if ("remote_pictures".equals(tag)) {
                fragment = new RemoteImageGalleryFragment();
            } else if ("local_videos".equals(tag)) {
                fragment = new LocalVideoGalleryFragment();
            } else if ("local_pictures".equals(tag)) {
                fragment = new LocalImageGalleryFragment();
            }
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(android.support.design.R.id.content, fragment, tag);
        transaction.commit();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

/*
 * Shows a swipeable full-screen pager of photos and videos listed by name in the intent. The
 * extras give the names ("image_address"), the start page ("position") and the mode ("mode"). Each
 * page is a BigImageFragment that gets its name and the local flag as arguments. The action bar
 * hides while a page is dragged and shows again when the pager is idle, and every page change
 * broadcasts the action that closes a page's view-origin mode. In remote mode, pausing and
 * resuming call the application's rebindNetwork with true and false.
 */
package com.melnovio.gallery.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.melnovio.airselfie2.AirSelfie2Application;
import com.melnovio.airselfie2.R;

public class ImageActivity extends FragmentActivity {
    /**
     * A state adapter keeps only saved state for pages out of view; getItem reads imageAddresses
     * and localMode, which onCreate sets before the adapter is attached.
     */
    private FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int position) {
            String photoName = imageAddresses[position];
            BigImageFragment fragment = new BigImageFragment();
            Bundle bundle = new Bundle();
            bundle.putString("photoname", photoName);
            bundle.putBoolean("local", localMode);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return imageAddresses.length;
        }
    };
    private String[] imageAddresses;
    private boolean localMode;

    private void setupPager() {
        ViewPager imagePager = (ViewPager) findViewById(R.id.image_pager);
        Intent intent = getIntent();
        imageAddresses = intent.getStringArrayExtra("image_address");
        int position = intent.getIntExtra("position", 0);

        // With no names the adapter is never attached and the pager stays empty.
        if (imageAddresses == null) {
            Log.e("ImageActivity", "no image input");
            return;
        }
        imagePager.setAdapter(pagerAdapter);
        imagePager.setCurrentItem(position);

        imagePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (getActionBar() != null && !getActionBar().isShowing()) {
                        getActionBar().show();
                    }
                } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (getActionBar() != null && getActionBar().isShowing()) {
                        getActionBar().hide();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Each BigImageFragment's receiver finishes its view-origin mode on this
                // broadcast.
                ImageActivity.this.sendBroadcast(new Intent("com.dalrorio.broadcast.close_actionmode"));
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle("");
            getActionBar().setIcon(R.drawable.none);
        }
        String mode = getIntent().getStringExtra("mode");
        // Any mode other than "local", a missing one included, is treated as remote.
        localMode = "local".equals(mode);
        setupPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!localMode) {
            ((AirSelfie2Application) getApplication()).rebindNetwork(true);
            Log.i("TEST", "ImageActivity onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!localMode) {
            ((AirSelfie2Application) getApplication()).rebindNetwork(false);
            Log.i("TEST", "ImageActivity onResume");
        }
    }
}

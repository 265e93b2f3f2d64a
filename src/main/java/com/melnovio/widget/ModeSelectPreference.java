/*
 * Stores a mode, 0 or 1, as an int preference and lets the user choose it on a full-screen page.
 * Once attachFragment has supplied the host preference fragment, a click replaces the content view
 * with a ModeSelectFragment on the back stack, passing the title and stored mode as arguments.
 * Each toggle change there swaps a demo image and reports 1 for checked or 0 for unchecked through
 * ModeListener. The preference then persists the value and calls its change listener, and the
 * toolbar's navigation button pops back to the settings.
 */
package com.melnovio.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.melnovio.airselfie2.R;

import java.lang.ref.WeakReference;

public class ModeSelectPreference extends Preference {

    /**
     * Weak reference so this preference does not keep the fragment alive. Clicks do nothing until
     * attachFragment sets it and while the fragment exists.
     */
    private WeakReference<android.support.v7.preference.PreferenceFragmentCompat> fragmentRef;


    public ModeSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachFragment(android.support.v7.preference.PreferenceFragmentCompat fragment) {
        fragmentRef = new WeakReference<android.support.v7.preference.PreferenceFragmentCompat>(fragment);
    }

    public void persistMode(int mode) {
        persistInt(mode);
    }


    @Override
    protected void onClick() {
        super.onClick();
        if (fragmentRef == null) {
            return;
        }
        android.support.v7.preference.PreferenceFragmentCompat prefFragment = fragmentRef.get();
        if (prefFragment == null) {
            return;
        }
        // With nothing stored yet, the page opens in mode 0.
        ModeSelectFragment fragment = ModeSelectFragment.newInstance(getTitle(), getPersistedInt(0));
        fragment.setListener(selectionListener);
        FragmentTransaction transaction = prefFragment.getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Replacing android.R.id.content covers the activity's whole content; the back stack entry
        // lets Back or the toolbar return to the settings.
        transaction.replace(android.R.id.content, fragment);
        transaction.addToBackStack("ModeSelectFragment");
        transaction.commit();
    }

    private ModeSelectFragment.ModeListener selectionListener = new ModeSelectFragment.ModeListener() {

        @Override
        public void onModeSelected(int mode) {
            // The value is persisted before callChangeListener runs and its boolean result is not
            // used, so the stored mode does not depend on it.
            persistMode(mode);
            callChangeListener(mode);
        }
    };

    public static class ModeSelectFragment extends android.support.v4.app.Fragment implements CompoundButton.OnCheckedChangeListener {

        private ImageView modeDemo;
        private ToggleButton modeToggle;

        interface ModeListener {
            void onModeSelected(int mode);
        }

        private ModeListener listener;

        public static ModeSelectFragment newInstance(CharSequence title, int mode) {
            ModeSelectFragment fragment = new ModeSelectFragment();
            Bundle bundle = new Bundle();
            bundle.putCharSequence("title", title);
            bundle.putInt("mode", mode);
            fragment.setArguments(bundle);
            // Kept across a configuration change, so the listener set by the preference still
            // hears the choice after a rotation.
            fragment.setRetainInstance(true);
            return fragment;
        }

        public void setListener(ModeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked means mode 1 with the second demo image and unchecked means mode 0 with the
            // first; the image changes even when no listener is set.
            if (modeToggle.equals(buttonView)) {
                if (isChecked) {
                    modeDemo.setImageResource(R.drawable.mode_select_mode2);
                    if (listener == null) return;
                    listener.onModeSelected(1);
                } else {
                    modeDemo.setImageResource(R.drawable.mode_select_mode1);
                    if (listener == null) return;
                    listener.onModeSelected(0);
                }
            }
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            CharSequence title = null;
            int defaultMode = 0;
            // Without arguments the page shows no title and starts in mode 0.
            Bundle arg = getArguments();
            if (arg != null) {
                title = arg.getCharSequence("title");
                defaultMode = arg.getInt("mode");
            }
            View view = inflater.inflate(R.layout.fragment_mode_select, container, false);
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(title);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
            modeToggle = view.findViewById(R.id.mode1_select_button);
            modeDemo = view.findViewById(R.id.mode_demo);
            // Any stored value other than 0 is shown as mode 1.
            if (defaultMode == 0) {
                modeToggle.setChecked(false);
                modeDemo.setImageResource(R.drawable.mode_select_mode1);
            } else {
                modeToggle.setChecked(true);
                modeDemo.setImageResource(R.drawable.mode_select_mode2);
            }
            // The listener is attached after the initial setChecked, so setting up the page does
            // not report a selection.
            modeToggle.setOnCheckedChangeListener(this);
            return view;
        }
    }
}

/*
 * Replaces the ListPreference dialog with a full-screen PreferenceFragment that lists each entry
 * as one tappable row. attachFragment must be called first with the host fragment and a container
 * id; onClick then swaps the chooser into that container and puts it on the back stack. When a row
 * is tapped, the chooser calls back into the preference, which maps the row title to its entry
 * value and stores it, and then the chooser pops itself off the back stack.
 */
package com.melnovio.widget;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melnovio.airselfie2.R;
import com.melnovio.util.DisplayUtil;

import java.lang.ref.WeakReference;

/**
 * A ListPreference that displays a list of choices on a full-screen fragment.
 */
public class FullScreenListPreference extends ListPreference {
    /**
     * Held weakly so the preference does not keep the host fragment alive; once that fragment is
     * gone, clicks do nothing.
     */
    private WeakReference<PreferenceFragment> fragmentRef;
    private int containerId;

    public static class FullScreenListChooserFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        interface OnChooserClickListener {
            void onClick(Preference item);
        }

        /**
         * Not kept in the arguments, so a chooser rebuilt by the system has no listener, and a tap
         * then only closes it.
         */
        private OnChooserClickListener listener;

        public FullScreenListChooserFragment() {
        }

        public static FullScreenListChooserFragment newInstance(CharSequence[] entries) {
            FullScreenListChooserFragment fragment = new FullScreenListChooserFragment();
            Bundle bundle = new Bundle();
            bundle.putCharSequenceArray("entries", entries);
            fragment.setArguments(bundle);
            return fragment;
        }

        public void setListener(OnChooserClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // An empty screen from resources is loaded first so the rows can be added to it.
            addPreferencesFromResource(R.xml.pref_empty);
            CharSequence[] entries = getArguments().getCharSequenceArray("entries");
            if (entries == null) {
                throw new NullPointerException("entries must be assigned");
            }
            PreferenceScreen screen = getPreferenceScreen();
            for (CharSequence entry : entries) {
                Preference preference = new Preference(getActivity());
                preference.setTitle(entry);
                preference.setLayoutResource(R.layout.pref_item_camera_tone_chooser_layout);
                screen.addPreference(preference);
                // Every row shares this fragment as its click listener; the chosen row is matched
                // again later by its title.
                preference.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_camera_tone, container, false);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The choice is delivered before the chooser is popped, and returning true marks the
            // click as handled.
            if (listener != null) {
                listener.onClick(preference);
            }
            getFragmentManager().popBackStackImmediate();
            return true;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The list with id android.R.id.list comes from fragment_camera_tone, and its divider
            // is set to 1 dp.
            ListView listView = view.findViewById(android.R.id.list);
            listView.setDivider(getResources().getDrawable(R.drawable.pref_camera_tone_list_divider));
            listView.setDividerHeight(DisplayUtil.dpToPx(getActivity(), 1.0F));
        }
    }

    public FullScreenListPreference(Context context) {
        super(context);
    }

    public FullScreenListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachFragment(PreferenceFragment fragment, int containerId) {
        this.fragmentRef = new WeakReference<PreferenceFragment>(fragment);
        this.containerId = containerId;
    }

    @Override
    protected void onClick() {
        if (fragmentRef == null) return;
        PreferenceFragment parent = fragmentRef.get();
        if (parent == null) return;
        FullScreenListChooserFragment fragment = FullScreenListChooserFragment.newInstance(getEntries());
        fragment.setListener(chooserListener);
        FragmentTransaction transaction = parent.getFragmentManager().beginTransaction();
        // The order is enter, exit, pop enter, pop exit.
        transaction.setCustomAnimations(R.animator.animator_pop_in, R.animator.animator_fade_out,
                R.animator.animator_push_in, R.animator.animator_fade_out);
        transaction.replace(containerId, fragment);
        // With the chooser on the back stack, the back key and popBackStackImmediate return to the
        // host screen.
        transaction.addToBackStack("Chooser");
        transaction.commit();
    }

    private FullScreenListChooserFragment.OnChooserClickListener chooserListener
            = new FullScreenListChooserFragment.OnChooserClickListener() {
        // Returns the value at the index of the first entry whose text equals the title, or null
        // if none does; for example, entries Low and High with values 0 and 1 map High to 1.
        private CharSequence findEntryValue(CharSequence title) {
            CharSequence entries[] = getEntries();
            int i = 0;
            for (i = 0; i < entries.length; i++) {
                if (entries[i].equals(title)) {
                    break;
                }
            }
            if (i >= entries.length) {
                return null;
            } else {
                return getEntryValues()[i];
            }
        }

        @Override
        public void onClick(Preference preference) {
            CharSequence entryValue = findEntryValue(preference.getTitle());
            // The value is stored only if the change listener accepts it.
            if (entryValue != null && callChangeListener(entryValue)) {
                setValue(entryValue.toString());
                notifyChanged();
            }
        }
    };


}

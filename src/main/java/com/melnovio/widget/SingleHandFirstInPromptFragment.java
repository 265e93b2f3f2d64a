package com.melnovio.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melnovio.airselfie2.R;
import com.melnovio.settings.AppSettings;

import java.util.ArrayList;

/**
 * First-run prompts of the single-hand screen, one page per feature. A page is shown while its
 * counter is below its limit (the limits SingleHandRCActivity checks); showing a page advances its
 * counter, so each page is seen that many times in all.
 */
public class SingleHandFirstInPromptFragment extends DialogFragment implements View.OnClickListener {
    /**
     * KEYS, LIMITS and TEXTS are parallel arrays: index i in each describes the same page, so
     * their lengths must match.
     */
    private static final String[] KEYS = {
            "first_in_prompt_face_tracking_s",
            "first_in_prompt_shot_s",
            "first_in_prompt_flying_speed_s",
            "first_in_prompt_land_s",
            "first_in_prompt_takeoff_s",
    };
    /**
     * The face-tracking page is shown twice in all, the others once.
     */
    private static final int[] LIMITS = {2, 1, 1, 1, 1};
    private static final int[] TEXTS = {
            R.string.widget_prompt_face_tracking,
            R.string.widget_prompt_shot,
            R.string.widget_prompt_flying_speed,
            R.string.widget_prompt_land,
            R.string.widget_prompt_takeoff,
    };

    private AppSettings settings;
    /** Indexes into KEYS of the pages still to show, in order. */
    private ArrayList<Integer> pages = new ArrayList<>();
    /**
     * -1 means no page has been shown yet.
     */
    private int current = -1;
    private TextView messageView;
    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        settings = AppSettings.getInstance(getActivity());
        for (int i = 0; i < KEYS.length; i++) {
            // Pages are chosen once per instance. Counters advanced during this showing do not
            // remove pages from it.
            if (settings.isCountBelow(KEYS[i], LIMITS[i])) {
                pages.add(i);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_single_hand_first_in_prompt, container, false);
        messageView = view.findViewById(R.id.single_hand_prompt_message);
        nextButton = view.findViewById(R.id.single_hand_prompt_next);
        nextButton.setOnClickListener(this);
        // When the view is created again for the same instance, the current page is redrawn and
        // its counter is not advanced a second time.
        if (current < 0) {
            showNextPage();
        } else {
            showPage();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // On the last page the button closes the dialog.
        if (current + 1 < pages.size()) {
            showNextPage();
        } else {
            dismiss();
        }
    }

    private void showNextPage() {
        // With no pages left, current stays as it is and nothing is shown.
        if (current + 1 >= pages.size()) return;
        current++;
        int index = pages.get(current);
        // A page counts as seen when it is shown, not when its button is pressed.
        settings.saveInt(KEYS[index], countOf(KEYS[index], LIMITS[index]) + 1);
        showPage();
    }

    private void showPage() {
        messageView.setText(TEXTS[pages.get(current)]);
        // The last page labels the button OK instead of Next.
        nextButton.setText(current + 1 < pages.size() ? R.string.widget_prompt_next : R.string.widget_prompt_ok);
    }

    /**
     * The stored count of a key that is below its limit, found through isCountBelow.
     */
    private int countOf(String key, int limit) {
        int count = 0;
        // Stops at the first count the stored value is below count + 1, so a stored count of 1
        // with limit 2 returns 1. Never exceeds the limit.
        while (count < limit && !settings.isCountBelow(key, count + 1)) {
            count++;
        }
        return count;
    }
}

/*
 * Shows one of five tips, picked by the fragment tag, and acts when the dialog closes.
 * onCreateView fills the title and message and keeps the check box. The OK button and a cancel,
 * such as Back, both run onClosed. onClosed saves a ticked "don't show again" as the tag's bit
 * and, for the three level tips, starts the matching flight screen. The two dual-hand mode tips
 * only close.
 */
package com.melnovio.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melnovio.airselfie2.DualHandsRCActivity;
import com.melnovio.airselfie2.R;
import com.melnovio.airselfie2.SingleHandRCActivity;
import com.melnovio.settings.AppSettings;

/**
 * Tip shown before a flight mode is used. The tag it is shown under picks the tip and its bit in
 * AppSettings; "don't show again" clears that bit. For the tips DeviceFragment shows in place of a
 * flight screen, closing the dialog (button or Back) starts that screen.
 */
public class TipDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * The showing code must use these exact strings as tags, since the text, the bit and the
     * screen to start are all looked up by tag.
     */
    private static final String TIP_EASY_SINGLE_HAND = "tip_easy_single_hand";
    private static final String TIP_MEDIUM_SINGLE_HAND = "tip_medium_single_hand";
    private static final String TIP_EXPERT_DUAL_HAND = "tip_expert_dual_hand";
    private static final String TIP_DUAL_HAND_MOTION_MODE = "tip_dual_hand_motion_mode";
    private static final String TIP_DUAL_HAND_JOYSTICK_MODE = "tip_dual_hand_joystick_mode";

    /**
     * This is null until onCreateView runs, which is why onClosed checks it before reading it.
     */
    private CheckBox dontShowCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_tip, container, false);
        TextView title = view.findViewById(R.id.tip_title);
        TextView message = view.findViewById(R.id.tip_message);
        dontShowCheck = view.findViewById(R.id.tip_dont_show);
        Button okButton = view.findViewById(R.id.tip_ok);
        okButton.setOnClickListener(this);

        // An unknown tag matches no branch and leaves the texts the layout gives.
        String tag = getTag();
        if (TIP_EASY_SINGLE_HAND.equals(tag)) {
            title.setText(R.string.widget_tip_easy_single_hand_title);
            message.setText(R.string.widget_tip_easy_single_hand);
        } else if (TIP_MEDIUM_SINGLE_HAND.equals(tag)) {
            title.setText(R.string.widget_tip_medium_single_hand_title);
            message.setText(R.string.widget_tip_medium_single_hand);
        } else if (TIP_EXPERT_DUAL_HAND.equals(tag)) {
            title.setText(R.string.widget_tip_expert_dual_hand_title);
            message.setText(R.string.widget_tip_expert_dual_hand);
        } else if (TIP_DUAL_HAND_MOTION_MODE.equals(tag)) {
            title.setText(R.string.widget_tip_dual_hand_motion_mode_title);
            message.setText(R.string.widget_tip_dual_hand_motion_mode);
        } else if (TIP_DUAL_HAND_JOYSTICK_MODE.equals(tag)) {
            title.setText(R.string.widget_tip_dual_hand_joystick_mode_title);
            message.setText(R.string.widget_tip_dual_hand_joystick_mode);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // onCancel runs only when the dialog is cancelled, not when dismiss is called, so the
        // button path calls onClosed itself; each path runs it once.
        onClosed();
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onClosed();
    }

    /**
     * The tip bit of a tag: 1, 2, 4, 8 and 16 in the order of the tag constants; 0 for any other.
     */
    private static int tipBit(String tag) {
        if (TIP_EASY_SINGLE_HAND.equals(tag)) return 1;
        if (TIP_MEDIUM_SINGLE_HAND.equals(tag)) return 2;
        if (TIP_EXPERT_DUAL_HAND.equals(tag)) return 4;
        if (TIP_DUAL_HAND_MOTION_MODE.equals(tag)) return 8;
        if (TIP_DUAL_HAND_JOYSTICK_MODE.equals(tag)) return 16;
        return 0;
    }

    private void onClosed() {
        FragmentActivity activity = getActivity();
        // A fragment that is no longer attached has no activity, so nothing is saved and no screen
        // is started.
        if (activity == null) return;
        String tag = getTag();
        // Only a ticked box writes the setting; an unticked box leaves the stored bit as it is. An
        // unknown tag passes bit 0.
        if (dontShowCheck != null && dontShowCheck.isChecked()) {
            AppSettings.getInstance(activity).setTipShown(tipBit(tag), false);
        }

        Intent intent = null;
        // The easy and medium tips both open SingleHandRCActivity, told apart by the
        // single_hand_mode extra, 0 or 1. The expert tip opens DualHandsRCActivity with no extra.
        // The two mode tips leave the intent null, so closing them starts nothing.
        if (TIP_EASY_SINGLE_HAND.equals(tag)) {
            intent = new Intent(activity, SingleHandRCActivity.class);
            intent.putExtra("single_hand_mode", 0);
        } else if (TIP_MEDIUM_SINGLE_HAND.equals(tag)) {
            intent = new Intent(activity, SingleHandRCActivity.class);
            intent.putExtra("single_hand_mode", 1);
        } else if (TIP_EXPERT_DUAL_HAND.equals(tag)) {
            intent = new Intent(activity, DualHandsRCActivity.class);
        }
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}

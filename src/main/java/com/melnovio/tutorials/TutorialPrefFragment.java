/*
 * Builds the tutorial preference screen from R.xml.pref_tutorial and attaches intents to its
 * video, manual and FAQ entries. These intents open the video player or the PDF viewer on bundled
 * raw resources. onCreatePreferences must inflate the XML before addPreferenceIntents looks the
 * entries up by key, and onViewCreated then styles the list divider.
 */
package com.melnovio.tutorials;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import com.melnovio.airselfie2.R;
import com.melnovio.util.DisplayUtil;

public class TutorialPrefFragment extends PreferenceFragmentCompat {

    private Preference videoPref;
    private Preference manualPref;
    private Preference faqPref;

    /**
     * findPreference returns null for a key missing from the XML, which would fail at the
     * setIntent calls below.
     */
    private void addPreferenceIntents() {
        videoPref = findPreference("pref_video_key");
        manualPref = findPreference("pref_manual_key");
        faqPref = findPreference("pref_faq_key");

        String pkgName = getActivity().getPackageName();
        String pathPrefix = ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+pkgName+"/";

        Intent videoIntent = new Intent(getActivity(), TutorialVideoActivity.class);
        videoIntent.setDataAndType(Uri.parse(pathPrefix+R.raw.tutorial_video), "video/*");
        videoPref.setIntent(videoIntent);

        Intent manualIntent = new Intent(getActivity(), TutorialPdfActivity.class);
        manualIntent.setData(Uri.parse(pathPrefix+R.raw.user_manual));
        // File name that TutorialPdfActivity joins to the application's storage directory to find
        // the local copy.
        manualIntent.putExtra("filename", "instruction_manual.pdf");
        manualPref.setIntent(manualIntent);

        Intent faqIntent = new Intent(getActivity(), TutorialPdfActivity.class);
        faqIntent.setData(Uri.parse(pathPrefix+R.raw.faq));
        faqIntent.putExtra("filename", "faq.pdf");
        faqPref.setIntent(faqIntent);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.pref_tutorial, rootKey);
        addPreferenceIntents();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setDivider(getResources().getDrawable(R.drawable.pref_list_divider));
        // One density-independent pixel converted to pixels for the current screen.
        setDividerHeight(DisplayUtil.dpToPx(getActivity(), 1.0F));
    }
}

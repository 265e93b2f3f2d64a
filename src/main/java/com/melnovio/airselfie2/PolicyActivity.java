/*
 * Shows the bundled privacy policy page in a WebView and keeps the Next button disabled until the
 * agree box is checked. Each change of the box writes the stored policy-read flag and enables or
 * disables Next to match. Next then starts MainActivity.
 */
package com.melnovio.airselfie2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melnovio.settings.AppSettings;

public class PolicyActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private WebView policyView;
    private CheckBox agreeCheckBox;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy_activity_layout);

        nextButton = (Button)findViewById(R.id.next_step_button);
        // Starts disabled whatever the stored flag holds, so the box must be checked again on
        // every visit.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);

        agreeCheckBox = (CheckBox)findViewById(R.id.check);
        agreeCheckBox.setOnCheckedChangeListener(this);

        policyView = (WebView)findViewById(R.id.web_view);
        WebSettings ws = policyView.getSettings();
        ws.setJavaScriptEnabled(true);
        policyView.loadUrl("file:///android_asset/" + "privacy_policy.html");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.equals(agreeCheckBox)) {
            // Unchecking also clears the stored flag, not just the button.
            AppSettings.getInstance(this).setPolicyRead(isChecked);
            nextButton.setEnabled(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(nextButton)) {
            // This activity is not finished here, so Back from MainActivity can return to it.
            startActivity(new Intent(this, MainActivity.class));
        }
    }

}

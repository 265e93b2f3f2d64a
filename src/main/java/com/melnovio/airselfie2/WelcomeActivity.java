/*
 * Splash screen that shows the app version and opens the next screen one second after each resume.
 * The delayed task is cancelled on pause, so leaving early stops the launch, and coming back
 * restarts the full wait.
 */
package com.melnovio.airselfie2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.melnovio.settings.AppSettings;
import com.melnovio.util.CommonUtil;

public class WelcomeActivity extends Activity {
    private final Handler handler = new Handler();
    private TextView versionView;
    private Runnable launchTask = new Runnable() {
        @Override
        public void run() {
            AppSettings settings = AppSettings.getInstance(WelcomeActivity.this);
            Intent intent;
            // First entry goes to the startup guide. Otherwise, the policy screen opens only for a
            // China locale when show_policy is true and the policy is unread; every other case
            // opens the main screen.
            if (settings.isFirstEntry()) {
                // this is the first time. show startup guide.
                intent = new Intent(WelcomeActivity.this, StartupGuideActivity.class);
            } else if (CommonUtil.isChinaLocale(WelcomeActivity.this)) {
                boolean needPolicy = getResources().getBoolean(R.bool.show_policy);
                if (!settings.isPolicyRead() && needPolicy) {
                    // read policy first.
                    intent = new Intent(WelcomeActivity.this, PolicyActivity.class);
                } else {
                    intent = new Intent(WelcomeActivity.this, MainActivity.class);
                }
            } else {
                intent = new Intent(WelcomeActivity.this, MainActivity.class);
            }

            WelcomeActivity.this.startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // app_info_version is used as a format string, with the app version as its single
        // argument.
        String versionString = String.format(getString(R.string.app_info_version),
                CommonUtil.getAppVersion(this));

        versionView = (TextView) findViewById(R.id.version);
        versionView.setText(versionString);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(launchTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        handler.postDelayed(launchTask, 1000);
    }
}

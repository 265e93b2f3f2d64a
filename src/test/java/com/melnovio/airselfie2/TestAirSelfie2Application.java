package com.melnovio.airselfie2;

import android.os.Environment;

import com.melnovio.util.CrashHandler;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric starts this instead of AirSelfie2Application (its "Test" name) for every test, as a
 * new process of the app on a phone: the shared storage is mounted, the settings singleton reads
 * the preferences anew, and the previous test's CrashHandler no longer stands as the JVM's default
 * uncaught exception handler (else this test's Application would install it in front of itself).
 */
public class TestAirSelfie2Application extends AirSelfie2Application {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        AndroidHost.freshProcess();
        super.onCreate();
    }
}

package com.melnovio.airselfie2;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Each Robolectric test is a new process of the app, but the JVM's default uncaught exception
 * handler outlives it: without this, the Application's CrashHandler of one test would find the
 * previous test's CrashHandler installed and hand crashes on to itself. Surefire registers it.
 */
public class ProcessStartListener extends RunListener {
    private final Thread.UncaughtExceptionHandler platformHandler =
            Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void testStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(platformHandler);
    }
}

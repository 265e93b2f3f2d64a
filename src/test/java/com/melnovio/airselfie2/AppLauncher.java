package com.melnovio.airselfie2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import drone.DroneStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app under Robolectric as Android runs it from the launcher. It does
 * only the host's part (the drone's Wi-Fi, launcher intent, bound service, clock, the end of a
 * played video; the drone is the stand-in in stubs/drone) and, for each activity the app's own
 * routing reaches, prints its name and visible texts and writes a PNG under target/screens.
 * Not a test: it asserts nothing.
 */
public class AppLauncher {

    public static void main(String[] args) {
        // JUnitCore runs Run under RobolectricTestRunner, which sets up the Android sandbox that
        // plain main code lacks.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when the run succeeded. System.exit also ends any threads still
        // running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        private int screens;

        private Activity last;

        @Test
        public void launch() throws Exception {
            // The drone is up and the phone is on its Wi-Fi before the app starts.
            DroneStandIn drone = AndroidHost.startDrone(new File("target/drone"));
            // The drone, the Wi-Fi and the bound service are all in place before the launcher
            // intent, as on a phone.
            AndroidHost.joinWifi(AndroidHost.MAIN_SSID);
            AndroidHost.bindWiFiDaemon();
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
                // At most six activities are followed, so a routing loop still ends. A null intent
                // means nothing further was started.
                for (int step = 0; intent != null && step < 6; step++) {
                    intent = show(intent);
                }
                if (last != null) {
                    // The screen the routing ends on, once the link to the drone has had time.
                    AndroidHost.run(5000);
                    report(last);
                }
            } finally {
                // The service and the drone stop even when a step threw.
                AndroidHost.destroyWiFiDaemon();
                drone.stop();
            }
        }

        /** Starts the activity the intent resolves to, lets its clock run, returns what it starts. */
        private Intent show(Intent intent) throws Exception {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            // No activity in the app resolves the intent, and it names no component.
            if (info == null && intent.getComponent() == null) {
                System.out.println("started outside the app: " + intent);
                return null;
            }
            // An explicit component is used when resolution finds nothing.
            String name = info != null ? info.activityInfo.name : intent.getComponent().getClassName();
            Class<? extends Activity> type;
            try {
                // asSubclass throws ClassCastException, which is not caught, when the class is not
                // an Activity.
                type = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println(name + ": not in the build yet");
                return null;
            }
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            last = activity;
            // 500 ms passes before the snapshot, then another 1000 ms for the activity to start
            // the next one.
            AndroidHost.run(500);
            report(activity);
            AndroidHost.run(1000);
            VideoView video = findVideo(activity.getWindow().getDecorView());
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The end of the video is played only when the activity started nothing itself. The
            // listener gets a null MediaPlayer, so it must not use its argument.
            if (next == null && video != null && shadowOf(video).getOnCompletionListener() != null) {
                // The played video comes to its end.
                shadowOf(video).getOnCompletionListener().onCompletion(null);
                next = shadowOf(activity).getNextStartedActivity();
            }
            return next;
        }

        private void report(Activity activity) throws Exception {
            System.out.println("== " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The size is at least 1 because createBitmap rejects zero sizes when the view was
            // never laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                    Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The counter prefix makes the files sort in the order they were reported.
            File png = new File("target/screens/" + (++screens) + "-"
                    + activity.getClass().getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + png.getPath());
        }

        private static VideoView findVideo(View view) {
            if (view instanceof VideoView) {
                return (VideoView) view;
            }
            // The instanceof check in the condition ends the loop at once for a non-group view.
            // The search is depth-first, and the first match wins.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = findVideo(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        private static void printTexts(View view) {
            // isShown also checks ancestors, so a hidden view's whole subtree is skipped.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("   " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}

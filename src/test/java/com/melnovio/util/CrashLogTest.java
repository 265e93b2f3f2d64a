package com.melnovio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.melnovio.airselfie2.AirSelfie2Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J19: the crash log the Application installs. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    /** Crashes handed on to the platform's handler, which ends the process. */
    private final List<Throwable> passedOn = new CopyOnWriteArrayList<>();

    /** A process starts with the platform's handler in place, and the Application puts the crash log before it. */
    @Before
    public void processStart() {
        // Records handed-on crashes instead of ending the test process. It is set before onCreate
        // so the crash log is installed in front of it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        ((AirSelfie2Application) RuntimeEnvironment.getApplication()).onCreate();
    }

    @Test
    public void uncaughtExceptionOnAWorkerThreadIsWrittenToTheCrashLog() throws Exception {
        crashWorker();
        String log = new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "aircam/crash/crash.log").toPath()));
        // The cause chain is written as "Caused by:" with the message, followed by the frame's
        // file and class.
        assertTrue(log, log.contains("Caused by:upload failed\n        at file:CrashLogTest.java class:"
                + CrashLogTest.class.getName()));
        assertTrue(log, log.contains("Caused by:socket closed\n"));
        // The crash reaches the previous handler exactly once.
        assertEquals(1, passedOn.size());
    }

    /** Issue 14 item 14: a crash log that cannot be written is reported with the failure itself. */
    @Test
    public void failedWriteIsLoggedWithItsException() throws Exception {
        // a file stands where the crash folder goes
        File crash = new File(Environment.getExternalStorageDirectory(), "aircam/crash");
        // A plain file named crash makes the crash folder impossible to create.
        crash.getParentFile().mkdirs();
        crash.createNewFile();
        crashWorker();
        Throwable logged = ShadowLog.getLogsForTag("crash handler").get(0).throwable;
        // The write failure is logged under the tag "crash handler" with its own exception, and
        // the crash is still handed on.
        assertTrue("logged: " + logged, logged instanceof FileNotFoundException);
        assertEquals(1, passedOn.size());
    }

    /** Issue 26: 43: an entry without a dot in the logs folder neither stops the crash's way to the platform nor goes. */
    @Test
    public void logsFolderEntryWithoutADotIsKept() throws Exception {
        // a new process has no LogcatHelper yet; the crash makes it and it looks over its folder
        Field instance = LogcatHelper.class.getDeclaredField("instance");
        // Clears the singleton so the crash creates a new LogcatHelper, which looks over its
        // folder.
        instance.setAccessible(true);
        instance.set(null, null);
        Field logDir = LogcatHelper.class.getDeclaredField("logDir");
        logDir.setAccessible(true);
        File notes = new File((String) logDir.get(null), "notes");
        notes.getParentFile().mkdirs();
        notes.createNewFile();
        crashWorker();
        assertEquals(1, passedOn.size());
        assertTrue(notes.exists());
    }

    /**
     * join returns only after the uncaught handler has run on the worker, so the assertions see
     * its effects.
     */
    private static void crashWorker() throws InterruptedException {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("upload failed", new IOException("socket closed"));
        });
        worker.start();
        worker.join();
    }
}

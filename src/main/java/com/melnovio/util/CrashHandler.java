/*
 * Catches uncaught exceptions once init installs the singleton as the default handler, keeping the
 * previous handler. On a crash it runs the callback on a new looper thread. It then appends the
 * date and the message and stack of the throwable and each cause to crash.log, in the app-named
 * folder on external storage. Finally it stops the logcat reader and passes the exception to the
 * previous handler. setAppName must run before a crash for the folder change to apply.
 */
package com.melnovio.util;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String appName = "aircam";
    private CrashCallback callback;

    /**
     * Created on the first call and reused afterwards.
     */
    public static CrashHandler getInstance() {
        if(instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 记录异常原因及堆栈信息
     */
    private void writeCause(FileWriter writer, Throwable throwable) throws IOException {
        StackTraceElement[] elements = throwable.getStackTrace();
        writer.write("Caused by:" + throwable.getMessage() + "\n");
        for (StackTraceElement element : elements) {
            // Each frame becomes one line, such as "        at file:Main.java class:a.Main
            // method:run line:42".
            writer.write("        at file:" + element.getFileName() + " class:" + element.getClassName() + " method:" + element.getMethodName() + " line:" + element.getLineNumber() + "\n");
        }
    }

    private void saveCrashLog(Throwable throwable) {
        if (Environment.getExternalStorageDirectory() != null) {
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + appName + File.separator + "crash";
            File file = new File(dir);
            if (!file.isDirectory()) {
                if(!file.mkdirs()) {
                    file.mkdirs();
                }
            }
            // Opened in append mode, so every crash adds to the same file and earlier entries
            // stay.
            try (FileWriter writer = new FileWriter(dir + File.separator + "crash.log", true)) {
                writer.write(new Date() + "\n");
                writeCause(writer, throwable);
                // Walks the cause chain until getCause returns null, writing each cause in order.
                while((throwable = throwable.getCause()) != null) {
                    writeCause(writer, throwable);
                }
                writer.write("\n");
                writer.close();
            } catch (IOException e) {
                Log.e("crash handler", "load file failed...", e);
            }
        }
    }

    private void notifyCallback() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The new thread gets its own looper so the callback can use looper-bound APIs
                // such as Toast. loop() then keeps that thread serving its queue.
                Looper.prepare();
                if (callback != null) {
                    callback.onCrash();
                }
                Looper.loop();
            }
        }).start();
    }

    public void init(Context context, CrashCallback callback) {
        this.context = context;
        // The previous default handler is saved before it is replaced, because uncaughtException
        // hands every crash on to it at the end.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        this.callback = callback;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        notifyCallback();
        saveCrashLog(ex);
        ex.printStackTrace();

        LogcatHelper.getInstance(context).stop();
        defaultHandler.uncaughtException(thread, ex);
    }

    public interface CrashCallback {
        void onCrash();
    }
}

/*
 * Checks the firmware zips bundled under the assets update folder against the device's version and
 * pushes one to the device. checkUpdate picks a zip with a higher version number or a custom one.
 * startUpgrade, on a worker thread, copies that zip into the cache directory, decrypting it when
 * the encrypted flag is set, uploads it over FTP, then asks the device to upgrade through
 * DeviceModel's camera control with this object as the callback. Progress and outcomes are posted
 * as message codes 1 to 5 to one Handler, which updates the upgrading flag, deletes the temporary
 * copy on an end state and calls the listener. One shared instance comes from getInstance.
 */
package com.dalrorio.camera2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrorio.device.DeviceModel;
import com.dalrorio.camera.CameraMessage;
import com.dalrorio.update.AesDecryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

/**
 * Firmware upgrade manager.
 * Uploads firmware to the device over FTP.
 */
public class UpgradeManager implements CameraMessage.MessageCallback {
    // whether the firmware is encrypted.
    private static boolean encrypted = true;

    /**
     * Called on the thread whose looper the Handler was created on. Progress comes in percent
     * during the upload, then onUploadComplete with 0 after a stored file, then onUpgradeSuccess
     * or onUpgradeFailed when the device replies. onUploadFailed covers a null argument, a copy
     * error and a rejected upload.
     */
    public static interface UpgradeListener {
        void onUploadFailed();
        void onUpgradeSuccess();
        void onUploadProgress(int progress);
        void onUpgradeFailed();
        void onUploadComplete(int result);
    }

    /**
     * Created on first use and then reused, so listener, tempFile and upgrading are shared by
     * every caller.
     */
    private static UpgradeManager instance;

    private UpgradeListener listener;

    /**
     * The cache copy of the zip being uploaded; it is set after the copy and cleared by
     * deleteTempFile on codes 2, 4 and 5.
     */
    private File tempFile = null;

    /**
     * Set to true when an upgrade starts and kept through the upload until the device answers; it
     * becomes false after a failure or after the device's reply.
     */
    private boolean upgrading = false;

    /**
     * Compare two versions made of parts separated by '-'.
     * The first parts must be equal; the remaining parts are compared by their digits.
     * @param version1 first version.
     * @param version2 second version.
     * @return Return 1 means version1 is newer<br />
     * 	Return 2 means version2 is newer<br />
     * 	Return 0 means two versions are same.<br />
     * 	Return -1 means an error occurred during compare.
     */
    public static int compareVersions(String version1, String version2) {
        if (version1 == null || version2 == null) {
            return -1;
        }

        if (version1.contains("-")) {
            if (!version2.contains("-")) {
                return -1;
            }
            // For example, "X-10-2" against "X-9-5": the first parts match, then 10 beats 9 in
            // part 1, so 1 is returned without looking at part 2.
            String[] v1Array = version1.split("-");
            String[] v2Array = version2.split("-");
            if (!v1Array[0].equals(v2Array[0])) {
                return -1;
            } else {
                try {
                    // Only the parts both versions have are compared, so "X-3" and "X-3-1" give 0.
                    int count = v1Array.length <= v2Array.length ? v1Array.length : v2Array.length;
                    int version1Number;
                    int version2Number;
                    for (int i = 1; i < count; i++) {
                        // A part with no digits becomes an empty string, and parseInt then throws,
                        // which the catch turns into -1.
                        version1Number = Integer.parseInt(extractDigits(v1Array[i]));
                        version2Number = Integer.parseInt(extractDigits(v2Array[i]));

                        if (version1Number != version2Number) {
                            return version1Number > version2Number ? 1 : 2;
                        }
                    }

                    // compare version complete, same versions, return 0
                    return 0;

                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        } else {
            // invalid version
            return -1;
        }
    }

    /**
     * The constructor is private, so this is the only way to get an instance.
     */
    public static UpgradeManager getInstance() {
        if (instance == null) {
            instance = new UpgradeManager();
        }

        return instance;
    }

    private UpgradeManager() {

    }

    /**
     * Drops every non-digit, so "v12b" gives "12" and "abc" gives an empty string; null stays
     * null.
     */
    private static String extractDigits(final String src) {
        return src != null ? Pattern.compile("[^0-9]").matcher(src).replaceAll("").trim() : null;
    }

    /**
     * Connects, logs in, creates and enters remotePath, then stores localFile as remoteFile in
     * binary passive mode. It returns storeFile's result, and false when login fails or an
     * IOException occurs. The finally block disconnects on every path.
     */
    private boolean uploadFirmware(String host, int port, String username, String password, String remotePath,
                                String localFile, String remoteFile, final long size) {

        final FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(host, port);
            boolean loginResult = ftpClient.login(username, password);
            int returnCode = ftpClient.getReplyCode();
            Log.d("UpgradeManager", "loginResult: " + loginResult + ", returnCode: " + returnCode);
            if (loginResult && FTPReply.isPositiveCompletion(returnCode)) {
                // The result of makeDirectory is ignored, so a directory that already exists does
                // not stop the upload.
                ftpClient.makeDirectory(remotePath);
                ftpClient.changeWorkingDirectory(remotePath);

                ftpClient.setBufferSize(1024);
                ftpClient.enterLocalPassiveMode();
                // Binary type keeps the zip bytes unchanged, with no line-ending conversion.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                // add progress tracker
                ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
                    @Override
                    public void bytesTransferred(long bytes, int count, long fileSize) {
                        // When fileSize is negative the size argument is used instead; for example
                        // 512000 of 1024000 bytes gives 50. Each chunk posts code 1, so progress
                        // reaches the listener on the Handler's thread.
                        int progress = (int)(bytes * 100 / (fileSize < 0 ? size : fileSize));// in percentage
                        Message m = handler.obtainMessage(1, progress, 0);
                        handler.sendMessage(m);
                    }
                });
                InputStream localStream = new FileInputStream(localFile);
                try {
                    return ftpClient.storeFile(remoteFile, localStream);
                } finally {
                    localStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("UpgradeManager", e.getMessage());
        } finally {
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("UpgradeManager", e.getMessage());
            }
        }

        return false;
    }

    /**
     * Passes this object as the callback, so the device's answer comes back through onResult.
     */
    private void registerUpgrade(Context context, String version) {
        DeviceModel.forContext(context).getCameraControl().requestUpgrade(this, version);
    }


    /**
     * Codes: 1 is progress with the percent in arg1, 2 is upload failed, 3 is upload done with the
     * result in arg1, 4 is upgrade succeeded and 5 is upgrade failed. Codes 2, 4 and 5 are end
     * states: they clear upgrading and delete the temporary file before calling the listener.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    upgrading = true;
                    if (listener != null) {
                        int progress = msg.arg1;
                        listener.onUploadProgress(progress);
                    }
                    break;
                }
                case 2: {
                    // upload failed.
                    upgrading = false;
                    deleteTempFile();
                    if (listener != null) {
                        listener.onUploadFailed();
                    }
                    break;
                }
                case 3: {
                    upgrading = true;
                    if (listener != null) {
                        int result = msg.arg1;
                        listener.onUploadComplete(result);
                    }
                    break;
                }
                case 4: {
                    // upgrade successfully
                    upgrading = false;
                    deleteTempFile();
                    if (listener != null) {
                        listener.onUpgradeSuccess();
                    }
                    break;
                }
                case 5: {
                    upgrading = false;
                    deleteTempFile();
                    if (listener != null) {
                        listener.onUpgradeFailed();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Copies update/fileName from the assets into the cache directory under the same name,
     * replacing any old copy, and returns its absolute path. When encrypted is true the bytes pass
     * through AesDecryptor instead of a plain 1 KB loop. A missing asset makes open throw
     * IOException.
     */
    private String copyFirmwareFromAssets(final Context context, final String fileName) throws IOException {
        String path = "update/" + fileName;
        Log.d("UpgradeManager", "copyFileFromAssetsToCacheDir: " + path);

        InputStream fileIs = context.getAssets().open(path);

        File targetFile = new File(context.getCacheDir() + File.separator + fileName);
        if (targetFile.exists()) {
            targetFile.delete();
        }

        FileOutputStream fos = new FileOutputStream(targetFile);
        if (!encrypted) {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = fileIs.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            fos.flush();
            fos.close();

            fileIs.close();
        } else {
            Log.i("UpgradeManager", "Decrypt file...");
            AesDecryptor.decrypt(fileIs, fos, "PLACEHOLDER_KEY!");
        }

        return targetFile.getAbsolutePath();
    }

    /**
     * Also clears the reference, so a second call does nothing.
     */
    private void deleteTempFile() {
        if (tempFile != null) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            tempFile = null;
        }
    }

    /**
     * Takes the first name, in listing order, under update that starts with baseName and ends in
     * .zip, and returns it without the extension; "M-12-x.zip" gives "M-12-x". An empty baseName
     * matches any zip.
     */
    private String findAssetZip(final Context context, final String baseName) {
        try {
            String[] names = context.getAssets().list("update");
            for (String name : names) {
                if (name.startsWith(baseName) && name.endsWith(".zip")) {
                    return name.substring(0, name.length() - ".zip".length());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps only "ESFD" and "ESMD" to a fixed file prefix; for example "ESFD" looks for zips
     * starting with "ESFDJ". Any other model gives null.
     */
    private String findCustomAssetZip(final Context context, final String model) {
        String baseName;
        if ("ESFD".equals(model)) {
            baseName = "ESFDJ";
        } else if ("ESMD".equals(model)) {
            baseName = "ESMDA";
        } else {
            return null;
        }
        return findAssetZip(context, baseName);
    }

    /**
     * Check if any new version exists.
     * @return return null if no update exists or return update file name without the ".zip" extension
     */
    public String checkUpdate(final Context context, String deviceVersion, boolean updateCustom) {
        if (context == null || deviceVersion == null || deviceVersion.length() < 1) {
            return null;
        }
        String deviceVersionNumber;
        String model;

        // Examples: "M-12-3" gives model M and number 12. "12-3" gives number "12" and no model,
        // because its first part holds digits. "M-12" gives model M and number 12.
        if (deviceVersion.contains("-")) {
            String[] versionArray = deviceVersion.split("-");
            if (versionArray.length >= 3) { // contains model and version number
                model = versionArray[0];
                deviceVersionNumber = versionArray[1];
            } else if (versionArray.length == 2) { // model or version number first
                String maybeVersion = extractDigits(versionArray[0]);
                if (maybeVersion != null && maybeVersion.length() > 0) {
                    deviceVersionNumber = versionArray[0];
                    model = "";
                } else {

                    model = versionArray[0];
                    deviceVersionNumber = versionArray[1];
                }
            } else {
                // A version with "-" that splits into fewer than two parts leaves no model and no
                // version number. The digit parse then fails and is caught, so nothing is returned.
                deviceVersionNumber = null;
                model = "";
            }
        } else {
            model = "";
            deviceVersionNumber = deviceVersion;
        }



        // With an empty model every zip name matches, so the first bundled zip found is the one
        // compared.
        String assetZip = findAssetZip(context, model);
        if (assetZip != null && assetZip.length() > 0 && assetZip.contains("-")) {
            // split
            String assetVersionNumber = assetZip.split("-")[1]; // get version number
            Log.d("UpgradeManager", "device version:" + deviceVersion + ", local version: " + assetZip);
            try {
                int deviceVer = Integer.parseInt(extractDigits(deviceVersionNumber));
                int assetVer = Integer.parseInt(extractDigits(assetVersionNumber));

                if (assetVer > deviceVer) {
                    return assetZip;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When updateCustom is set, a matching custom zip is returned without any version
        // comparison.
        if (updateCustom) {
            assetZip = findCustomAssetZip(context, model);
            if (assetZip != null && assetZip.length() > 0) {
                Log.d("UpgradeManager", "custom: device version:" + deviceVersion + ", local version: " + assetZip);
                return assetZip;
            }
        }

        return null;
    }

    /**
     * The reply is posted to the Handler, so the listener runs on the Handler's thread rather than
     * the caller's; replies for other commands are ignored.
     */
    @Override
    public void onResult(int cmd, int result, Object object) {
        // Only command 29 is handled; result 100 means the device reports success, and any other
        // result means failure.
        if (cmd == 29) {
            if (result == 100) {
                Log.i("UpgradeManager", "Upgrade successful");
                Message msg = handler.obtainMessage(4);
                handler.sendMessage(msg);
            } else {
                Log.w("UpgradeManager", "Upgrade failed");
                Message msg = handler.obtainMessage(5);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Start upgrade process.
     */
    public void startUpgrade(final Context context, final String updateVersion) {
        // A null argument is reported as code 2 without starting a thread.
        if (context == null || updateVersion == null) {
            Message msg = handler.obtainMessage(2); // failed
            handler.sendMessage(msg);
            return;
        }
        // new thread to start upgrade
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d("UpgradeManager", "Start upgrade " + updateVersion);
                upgrading = true;

                try {
                    Message msg = handler.obtainMessage(1, 0, 0); // start at 0%
                    handler.sendMessage(msg);

                    String filename;
                    // A version containing '-' is used as the full asset name, as checkUpdate
                    // returns it; a bare one such as "12" becomes "update-12.zip".
                    if (updateVersion.contains("-")) {
                        filename = updateVersion + ".zip";
                    } else {
                        filename = "update-" + updateVersion + ".zip";
                    }
                    String path = copyFirmwareFromAssets(context, filename);
                    File uploadFile = new File(path);
                    Log.d("UpgradeManager", "Upload file:" + uploadFile.getAbsolutePath() + ", size: " + uploadFile.length());

                    if (uploadFile.exists()) {
                        tempFile = uploadFile;
                        // The system property drone.host overrides the default host. Port 21 and
                        // the root directory are fixed, and the remote name is the cache file's
                        // name.
                        boolean uploadResult = uploadFirmware(System.getProperty("drone.host", "192.168.1.254"), 21, "FTP_USER", "FTP_PASSWORD",
                                "/", uploadFile.getAbsolutePath(), uploadFile.getName(), uploadFile.length());

                        if (uploadResult) {
                            // also register update info to device.
                            registerUpgrade(context, updateVersion);
                            msg = handler.obtainMessage(3, 0, 0);
                        } else {
                            msg = handler.obtainMessage(2);
                        }
                        handler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    Log.e("UpgradeManager", "Upload failed: " + e.getMessage());
                    Message msg = handler.obtainMessage(2);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops the notifications
     * while the state changes still happen.
     */
    public void setUpgradeListener(final UpgradeListener listener) {
        this.listener = listener;
    }

    public boolean isUpgrading() {
        return upgrading;
    }
}

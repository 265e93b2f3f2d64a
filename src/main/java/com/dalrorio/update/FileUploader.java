/*
 * Sends one stream as an HTTP multipart/form-data POST built by hand, with an optional second form
 * field named submit-url. Every setting is read from the static fields of UploadParams. The result
 * is true only when the server answers with a 2xx status. Errors are printed and turned into false
 * rather than thrown.
 */
package com.dalrorio.update;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class FileUploader {


    /**
     * Boolean results returned by upload and uploadFile.
     */
    public static final Boolean SUCCESS = true;
    public static final Boolean FAILURE = false;

    /**
     * Reads url, fileHeader, submitUrl and inputStream from the static UploadParams fields, and
     * closes that input stream once it has been copied.
     */
    public static Boolean upload(UploadParams uploadParams) {
        // A random UUID serves as the multipart boundary; the same value goes in the Content-Type
        // header and in every delimiter line.
        String BOUNDARY = UUID.randomUUID().toString();

        try {

            //Connect to the website
            URL url = new URL(UploadParams.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            //Configure the connection
            connection.setReadTimeout(100000000);
            // Both timeouts are in milliseconds: 100,000,000 ms is about 27.8 hours.
            connection.setConnectTimeout(100000000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            //Set HTTP method to POST
            connection.setRequestMethod("POST");

            //Write in some headers
            connection.setRequestProperty("Accept",
                    "application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            // With no input stream, no body is written and the method falls through to FAILURE.
            if (UploadParams.inputStream != null) {
                OutputStream outputStream = connection.getOutputStream();
                DataOutputStream ds = new DataOutputStream(outputStream);

                //File part header
                ds.write((
                        new StringBuffer()
                                .append("--")
                                .append(BOUNDARY)
                                .append("\r\n")
                                .append(UploadParams.fileHeader + "\r\n")
                                .append(("Content-Type: application/octet-stream") + "\r\n")
                                .append("\r\n").toString()
                ).getBytes());
                // file content
                byte[] buffer = new byte[1024];
                int length = -1;
                // Copies in 1 KB chunks until read returns -1; the stream is then closed, so the
                // static field holds a used stream until it is set again.
                while ((length = UploadParams.inputStream.read(buffer)) != -1) {
                    ds.write(buffer, 0, length);
                }
                UploadParams.inputStream.close();

                // The leading CRLF ends the file part. The second part has no content type and
                // carries submitUrl as its raw value.
                if (!UploadParams.submitUrl.isEmpty()) {
                    ds.write("\r\n".getBytes());
                    ds.write(("--" + BOUNDARY + "\r\n").getBytes());
                    ds.write((
                            new StringBuffer()
                                    .append("Content-Disposition: form-data; name=\"submit-url\"")
                                    .append("\r\n")
                                    .append("\r\n").toString()
                    ).getBytes());
                    ds.write(UploadParams.submitUrl.getBytes());
                }
                ds.write("\r\n".getBytes());
                // The closing delimiter carries a trailing "--", which marks the end of the
                // multipart body.
                ds.write(("--" + BOUNDARY + "--\r\n").getBytes());

                //Flush data to the network
                ds.flush();

                //Receive the response from the server
                int responseCode = connection.getResponseCode();
                Log.e("uploadFile", "response code:" + responseCode);

                ds.close();
                // Integer division keeps only the hundreds digit: 204 / 100 = 2 gives SUCCESS,
                // while 302 / 100 = 3 gives FAILURE.
                if ((responseCode / 100) == 2) {
                    return SUCCESS;
                } else {
                    return FAILURE;
                }


            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return FAILURE;
    }

    /**
     * A null file or a file that cannot be opened yields FAILURE; otherwise it puts a new
     * FileInputStream into the static field and delegates to upload.
     */
    public static Boolean uploadFile(File file, UploadParams uploadParams) {
        if (file != null) {
            try {
                UploadParams.inputStream = new FileInputStream(file);
                return upload(uploadParams);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return FAILURE;
    }

    /**
     * All fields are static, so every instance and every thread shares one set of values, and
     * setting them through any instance changes them for all.
     */
    static public class UploadParams {
        static public String url;
        static public String fileHeader;
        static public String submitUrl;
        static public InputStream inputStream;
    }
}

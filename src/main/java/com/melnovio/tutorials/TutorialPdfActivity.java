/*
 * Shows a tutorial PDF named by the launching intent's data URI, downloading it first when there
 * is no local copy. onCreate reads the URI and the "filename" extra, then calls loadPdf. If that
 * returns false, it starts a WebCache download when the network is usable, or shows a dialog that
 * closes the activity. When the download finishes, the listener tries loadPdf again. The page
 * listener keeps currentPage and the window title in step with the viewer, and currentPage is the
 * page each load opens.
 */
package com.melnovio.tutorials;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.melnovio.airselfie2.AirSelfie2Application;
import com.melnovio.airselfie2.R;
import com.melnovio.util.CommonUtil;
import com.melnovio.util.download.WebCache;
import com.melnovio.util.download.Downloader.DownloadListenerAdapter;
import com.melnovio.util.download.Downloader.DownloadProgress;
import com.melnovio.util.download.Downloader.DownloadResult;
import com.melnovio.widget.NumberCircleProgressBar;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;

public class TutorialPdfActivity extends Activity {

    /**
     * Page handed to defaultPage on every load; it starts at 1 and afterwards follows the
     * page-change listener.
     */
    Integer currentPage = 1;
    private PDFView pdfView;
    private OnPageChangeListener pageChangeListener;
    /**
     * Prefix for the window title; it stays empty here, so page 3 of 10 shows as " 3 / 10" with a
     * leading space.
     */
    private String title = "";
    private int initialPage = 1;
    private String fileName = null;
    private String cacheDir = null;
    private NumberCircleProgressBar progressBar;

    private boolean loadPdf(String strUrlFile) {
        File file = null;
        if (isAndroidResource(strUrlFile)) {
            // Bundled PDFs are opened from their copy in the storage directory
            Uri uri = Uri.parse(strUrlFile);
            int resId = -1;
            try {
                // A non-numeric last segment throws here; resId stays -1, the branch below is
                // skipped and the method returns false.
                resId = Integer.parseInt(uri.getLastPathSegment());
            }catch(NumberFormatException e) {
                e.printStackTrace();
            }
            if (resId > 0) {
                // fileName comes from the "filename" extra; if the extra is missing, string
                // concatenation makes the path end in "null".
                String strFile = cacheDir+File.separator+fileName;
                Log.v("test", "20190930------strFile=" + strFile);
                file = new File(strFile);
                if (file.exists()) {
                    pdfView.fromFile(file)
                            .defaultPage(currentPage)
                            .onPageChange(pageChangeListener)
                            .load();
                    return true;
                } else {
                    return false;
                }

            }
        } else {
            // Null means this URL has not been downloaded into the cache yet.
            file = WebCache.getInstance(this).getCachedFile(strUrlFile);
            if (file != null) {
                pdfView.fromFile(file)
                        .defaultPage(currentPage)
                        .onPageChange(pageChangeListener)
                        .load();
                return true;
            }
        }
        return false;
    }

    private boolean isAndroidResource(String url) {
        return url != null && url.startsWith("android.resource://");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_pdf);

        AirSelfie2Application app = (AirSelfie2Application)getApplication();

        Intent intent = getIntent();
        fileName = intent.getStringExtra("filename");
        Uri data = intent.getData();
        // Without a data URI there is nothing to show, so the activity closes before any view
        // setup.
        if (data == null) {
            Log.e("TutorialPdfActivity", "no pdf specify");
            finish();
            return;
        }
        cacheDir = app.storageDir;
        progressBar = findViewById(R.id.circle_progressbar);
        pdfView = findViewById(R.id.pdfView);
        pageChangeListener = new OnPageChangeListener() {

            @Override
            public void onPageChanged(int page, int pageCount) {
                currentPage = page;
                setTitle(String.format("%s %s / %s", title, page, pageCount));
            }
        };

        // Any false result, including a bundled PDF whose copy is missing, takes this branch and
        // passes the same URI to the downloader.
        if (!loadPdf(data.toString())) {
            if (CommonUtil.hasUsableNetwork(this)) {
                progressBar.setVisibility(View.VISIBLE);
                // The ring is reset to 0 before the download starts; onProgress moves it forward
                // from there.
                progressBar.setProgress(0);
                WebCache.getInstance(this).download(data.toString(), downloadListener);
            } else {
                // Pressing OK and cancelling the dialog both finish the activity, so without a
                // network it closes either way.
                new AlertDialog.Builder(this, android.support.design.R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setMessage(R.string.hint_no_internet)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .create().show();
            }
        }
    }

    /**
     * Receives events for the download started in onCreate, which begins only after progressBar
     * and pdfView are assigned.
     */
    private DownloadListenerAdapter downloadListener = new DownloadListenerAdapter() {
        @Override
        public void onProgress(DownloadProgress progress) {
            progressBar.setProgress((int)progress.percent);
        }

        @Override
        public void onFinish(DownloadResult result) {
            // The result is not checked: loadPdf looks for the cached file again and its return
            // value is ignored.
            progressBar.setVisibility(View.INVISIBLE);
            Intent intent = getIntent();
            Uri data = intent.getData();
            loadPdf(data.toString());
        }
    };
}

package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Plain stand-in for PDFView of the PDF viewer library com.joanzapata.pdfview, written from its one
 * caller. It renders nothing. load() reads the file, counts its pages and reports the page shown
 * (the default page, kept within 1..pageCount) with that count. Pages are counted as the page
 * objects ("/Type /Page", not "/Pages") in the file; a file that keeps its objects in compressed
 * streams has none in plain bytes, so then the Flate streams are inflated and counted as well.
 */
public class PDFView extends View {

    private static final String TAG = "PDFView";

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private int defaultPage = 1;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public void load() {
            int count;
            try {
                // The library decodes the document in the background and calls the listener later.
                // This stub reads the whole file and counts its pages on the calling thread before
                // load() returns.
                count = countPages(readAll(file));
            } catch (IOException e) {
                Log.e(TAG, "cannot read " + file + ": " + e.getMessage());
                return;
            }
            if (count == 0) {
                Log.e(TAG, "no pages found in " + file);
                return;
            }
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageChanged(Math.max(1, Math.min(defaultPage, count)), count);
            }
        }
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(0, Math.min(file.length(), Integer.MAX_VALUE)));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static int countPages(byte[] pdf) {
        int count = countPageObjects(pdf, 0, pdf.length);
        if (count > 0) {
            return count;
        }
        // Object streams (PDF 1.5 and later) hide the page dictionaries in compressed data.
        int from = 0;
        while (true) {
            int start = indexOf(pdf, "stream", from, pdf.length);
            if (start < 0) {
                break;
            }
            int dataStart = start + "stream".length();
            // "endstream" also contains "stream"; only a keyword after a dictionary starts data.
            if (start >= 3 && matches(pdf, start - 3, "end")) {
                from = dataStart;
                continue;
            }
            if (dataStart < pdf.length && pdf[dataStart] == '\r') {
                dataStart++;
            }
            if (dataStart < pdf.length && pdf[dataStart] == '\n') {
                dataStart++;
            }
            int end = indexOf(pdf, "endstream", dataStart, pdf.length);
            if (end < 0) {
                break;
            }
            byte[] inflated = inflate(pdf, dataStart, end - dataStart);
            if (inflated != null) {
                count += countPageObjects(inflated, 0, inflated.length);
            }
            from = end + "endstream".length();
        }
        return count;
    }

    /** Counts "/Type /Page" name pairs, any white space between them, excluding "/Pages". */
    private static int countPageObjects(byte[] data, int from, int to) {
        int count = 0;
        int i = from;
        while (true) {
            int at = indexOf(data, "/Type", i, to);
            if (at < 0) {
                return count;
            }
            int j = at + "/Type".length();
            while (j < to && isWhiteSpace(data[j])) {
                j++;
            }
            if (matches(data, j, "/Page")) {
                int after = j + "/Page".length();
                if (after >= to || isDelimiterOrWhiteSpace(data[after])) {
                    count++;
                }
            }
            i = at + 1;
        }
    }

    private static byte[] inflate(byte[] data, int offset, int length) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, offset, length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0) {
                    break;
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            // Not Flate data (an image or another filter): nothing to count in it.
            return null;
        } finally {
            inflater.end();
        }
    }

    private static boolean isWhiteSpace(byte b) {
        return b == ' ' || b == '\n' || b == '\r' || b == '\t' || b == '\f' || b == 0;
    }

    private static boolean isDelimiterOrWhiteSpace(byte b) {
        return isWhiteSpace(b) || b == '/' || b == '>' || b == '<' || b == '[' || b == ']'
                || b == '(' || b == ')' || b == '{' || b == '}' || b == '%';
    }

    private static boolean matches(byte[] data, int at, String word) {
        if (at < 0 || at + word.length() > data.length) {
            return false;
        }
        for (int k = 0; k < word.length(); k++) {
            if (data[at + k] != word.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(byte[] data, String word, int from, int to) {
        for (int i = Math.max(0, from); i + word.length() <= to; i++) {
            if (matches(data, i, word)) {
                return i;
            }
        }
        return -1;
    }
}

package com.joanzapata.pdfview.listener;

/**
 * Stand-in for the page-change callback of the PDF viewer library com.joanzapata.pdfview,
 * written from its one caller. Pages are numbered from 1.
 */
public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}

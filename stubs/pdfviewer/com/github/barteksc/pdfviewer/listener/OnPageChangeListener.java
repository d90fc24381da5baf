// Stand-in for the PDF viewer library's listener (see PDFView): only what BC View calls.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}

// Stand-in for the PDF viewer library's PDFView, whose renderer is native Android code that can't
// load on this host. It opens the document with pdfbox to know its pages, keeps the current page and
// tells the page-change listener, as the real view does; it draws nothing. Only what BC View calls.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class PDFView extends View {
    private int pageCount;
    private int currentPage;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void jumpTo(int page) {
        if (pageCount == 0)
            return;
        currentPage = page;
        if (onPageChangeListener != null)
            onPageChangeListener.onPageChanged(page, pageCount);
    }

    public class Configurator {
        private final File file;
        private String password;
        private int defaultPage;
        private OnPageChangeListener onPageChangeListener;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy fitPolicy) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enableAnnotationRendering) {
            return this;
        }

        // The document loads after the caller returns; a missing file or a wrong password leaves
        // the view empty.
        public void load() {
            post(() -> {
                PDFView.this.onPageChangeListener = onPageChangeListener;
                try (PDDocument document = Loader.loadPDF(file, password)) {
                    pageCount = document.getNumberOfPages();
                } catch (IOException e) {
                    pageCount = 0;
                }
                jumpTo(defaultPage);
            });
        }
    }
}

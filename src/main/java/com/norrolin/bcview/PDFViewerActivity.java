/*
 * Shows one PDF from the "filePath" extra, unlocked with the password from Settings and opened at
 * a stored or passed page. A page-change listener keeps the "page / total" label and pageCount
 * current, and the step buttons stay within 0 to pageCount-1. Leaving by Back or the load button
 * records the current page and puts the file at the head of RecentFiles.
 */
package com.norrolin.bcview;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

public class PDFViewerActivity extends AppCompatActivity {
    PDFView pdfView;
    TextView PageNumberView;
    BCFile file;
    int pageCount;
    Button BackWardButton, ForwardButton, LoadButton, NextButton, PrevButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfviewer);
        pdfView = findViewById(R.id.pdfView);
        PageNumberView = findViewById(R.id.textView_PageNumber);
        ForwardButton = findViewById(R.id.btnNext5);
        BackWardButton = findViewById(R.id.btnPrev5);
        NextButton = findViewById(R.id.btnNext);
        PrevButton = findViewById(R.id.btnPrev);
        LoadButton = findViewById(R.id.button_Load);

        Bundle bundle = getIntent().getExtras();

        String path = bundle.getString("filePath");

        file = new BCFile(path);

        if (!file.exists()) {
            System.out.println(path + " not found");
        }

        // A passed pageNumber overrides the page the BCFile starts with and becomes the default
        // page below.
        if (bundle.containsKey("pageNumber")) {
            file.setPage(bundle.getInt("pageNumber"));
        }

        pdfView.fromFile(file)
                .password(Settings.decodePassword())
                .defaultPage(file.getPage())
                .swipeHorizontal(true)
                .autoSpacing(true)
                .pageFling(true)
                .pageFitPolicy(FitPolicy.BOTH)
                .enableAnnotationRendering(true)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                        // Pages are zero-based in the view, so page 0 of 12 shows as "1 / 12".
                        PageNumberView.setText((page + 1) + " / " + pageCount);
                        PDFViewerActivity.this.pageCount = pageCount;
                    }
                })
                .load();

        // Read once right after load() to seed the label; the listener above overwrites both
        // whenever a page change is reported.
        pageCount = pdfView.getPageCount();
        PageNumberView.setText("1 / " + pageCount);
    }

    @Override
    public void onBackPressed() {
        done();
    }

    public void onLoadButtonPressed(View view) {
        done();
    }

    private void done() {
        // Stored as-is, in the same numbering this screen passes to defaultPage.
        file.setPage(pdfView.getCurrentPage());
        RecentFiles.add(file);

        finish();
    }

    public void OnNext5ButtonPressed(View view) {
        // Clamps to the last page: at page 8 of 10, 8+5=13 is not below 10, so it jumps to page 9.
        if (pdfView.getCurrentPage() + 5 < pageCount) {
            pdfView.jumpTo(pdfView.getCurrentPage() + 5);
        } else {
            pdfView.jumpTo(pageCount - 1);
        }
    }

    public void OnPrev5ButtonPressed(View view) {
        // Clamps to the first page: from page 3, 3-5=-2, so it jumps to page 0.
        if (pdfView.getCurrentPage() - 5 >= 0) {
            pdfView.jumpTo(pdfView.getCurrentPage() - 5);
        } else {
            pdfView.jumpTo(0);
        }
    }

    public void OnNextButtonPressed(View view) {
        // Does nothing on the last page; the previous-page button likewise stops at page 0.
        if (pdfView.getCurrentPage() + 1 < pageCount) {
            pdfView.jumpTo(pdfView.getCurrentPage() + 1);
        }
    }

    public void OnPrevButtonPressed(View view) {
        if (pdfView.getCurrentPage() - 1 >= 0) {
            pdfView.jumpTo(pdfView.getCurrentPage() - 1);
        }
    }
}

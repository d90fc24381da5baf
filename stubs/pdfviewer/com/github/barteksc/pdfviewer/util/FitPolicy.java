// Stand-in for the PDF viewer library's fit policy (see PDFView): only what BC View calls.
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    BOTH
}

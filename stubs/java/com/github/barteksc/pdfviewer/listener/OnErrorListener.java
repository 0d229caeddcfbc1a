// Stand-in for AndroidPdfViewer's OnErrorListener (the viewer's native PDF renderer is not
// available on this host): told when a document cannot be read or is not a PDF.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}

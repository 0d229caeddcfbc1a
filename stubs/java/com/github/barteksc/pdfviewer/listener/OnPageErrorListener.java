// Stand-in for AndroidPdfViewer's OnPageErrorListener (the viewer's native PDF renderer is not
// available on this host): the stand-in renders no pages, so it never calls this listener.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}

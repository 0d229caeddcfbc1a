// Stand-in for AndroidPdfViewer's PDFView (the viewer's native PDF renderer is not available on this
// host): draws nothing, but load() reads the document's bytes, rejects anything not starting with
// "%PDF" through the OnErrorListener, and keeps the bytes of an accepted document for a run to see.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {
    private byte[] loadedBytes;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxZoom(float maxZoom) {
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream);
    }

    public class Configurator {
        private final InputStream stream;
        private OnErrorListener onErrorListener;
        private OnPageErrorListener onPageErrorListener;

        Configurator(InputStream stream) {
            this.stream = stream;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            this.onErrorListener = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            this.onPageErrorListener = listener;
            return this;
        }

        /** Reads the whole stream (on the calling thread) and closes it. */
        public void load() {
            loadedBytes = null;
            byte[] bytes;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
                bytes = out.toByteArray();
            } catch (IOException e) {
                fail(new IOException("Cannot read PDF document: " + e.getMessage(), e));
                return;
            } finally {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            if (bytes.length < 4 || bytes[0] != '%' || bytes[1] != 'P' || bytes[2] != 'D' || bytes[3] != 'F') {
                fail(new IOException("Not a PDF document (no %PDF header)"));
                return;
            }
            loadedBytes = bytes;
            invalidate();
        }

        private void fail(Throwable t) {
            if (onErrorListener != null) onErrorListener.onError(t);
            else Log.e("PDFView", "load failed", t);
        }
    }

    // ---- Stand-in helpers for tests ----

    /** Bytes of the last document load() accepted, or null if none was (or the last one failed). */
    public byte[] getLoadedBytes() {
        return loadedBytes;
    }
}

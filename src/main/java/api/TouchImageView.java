/*
 * Zooms and pans the image by changing one Matrix that the view draws with. fitImage rebuilds that
 * matrix so the drawable fits the view and is centred, and it resets the tracked scale to 1. It
 * runs whenever the drawable or the view size changes. The pinch listener multiplies the matrix by
 * clamped factors and refits once the scale falls back to 1. onTouchEvent passes every event to
 * the detector and then moves the matrix with one-finger drags, but only while zoomed in. The
 * scale is counted from the fitted size, not from the drawable's pixels.
 */
package api;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows the whole image fitted and centred (1x), zooms with two fingers (1x to 4x)
 * and pans with one.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom counted from the fitted image, where 1 means fitted; onScale keeps it between MIN_SCALE
     * and MAX_SCALE.
     */
    private float scale = 1f;
    /**
     * Pointer position at the previous DOWN or MOVE, so each MOVE pans by the distance covered
     * since then.
     */
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With the MATRIX scale type the view draws using whatever setImageMatrix gives it, and
        // every zoom and pan here depends on that.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the pinch factor so the running scale stays in range. At scale 3 a factor
                // of 2 is cut to 4/3, giving scale 4; at scale 1.2 a factor of 0.5 is raised to
                // 1/1.2, giving scale 1.
                float factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
                scale *= factor;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                // Back at 1x, refitting throws away the pans and focus shifts built up so far, so
                // the image returns fitted and centred.
                if (scale <= MIN_SCALE) {
                    fitImage();
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // super has already installed the drawable, so fitImage reads the new intrinsic size.
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size changes both the fit factor and the centring offsets, and the zoom is
        // reset to 1x.
        fitImage();
    }

    /** Scales the whole image into the view, centred, and makes that 1x. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Before layout, or without a drawable that has a size, there is nothing to fit to; the
        // matrix and the scale keep their old values.
        if (getWidth() == 0 || getHeight() == 0 || drawable == null
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // The smaller ratio makes the whole image fit: a 1000x500 image in a 500x500 view gets fit
        // 0.5, is drawn at 500x250 and is moved down by 125.
        float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        imageMatrix.setScale(fit, fit);
        imageMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fit) / 2,
                (getHeight() - drawable.getIntrinsicHeight() * fit) / 2);
        scale = MIN_SCALE;
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so it can follow pinches; the method always returns
        // true, so this view consumes every touch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning during a pinch, with more than one finger, or at 1x. lastX and lastY
                // are still updated, so a later pan starts from the current point.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && scale > MIN_SCALE) {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(imageMatrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }
}

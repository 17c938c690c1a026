package com.syrovio.studio.london.man.suit.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the image fitted to the view. Two fingers zoom it between 1x and MAX_ZOOM, a double tap
 * zooms in to MAX_ZOOM or back out to 1x, and a zoomed image pans with one finger. Tap events go
 * on to the listener set with setOnDoubleTapListener.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 3f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private GestureDetector.OnDoubleTapListener doubleTapListener;
    private float zoom = 1f, transX, transY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                transX -= distanceX;
                transY -= distanceY;
                fit();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapListener == null || !doubleTapListener.onDoubleTap(e))
                    zoomBy(zoom > 1f ? 1f / zoom : MAX_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
            }
        });
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress())
            gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        zoom = 1f;
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /**
     * A zoomed image scrolls while an edge of it lies beyond the view on that side.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        float fit = fitScale();
        if (fit == 0 || zoom <= 1f)
            return false;
        int image = getDrawable().getIntrinsicWidth();
        float start = (getWidth() - image * fit) / 2 * zoom + transX;
        return direction < 0 ? start < -0.5f : start + image * fit * zoom > getWidth() + 0.5f;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        transX = focusX - (focusX - transX) * target / zoom;
        transY = focusY - (focusY - transY) * target / zoom;
        zoom = target;
        fit();
    }

    /**
     * The scale that fits the whole image into the view, or 0 while there is nothing to fit.
     */
    private float fitScale() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0)
            return 0;
        return Math.min(getWidth() * 1f / d.getIntrinsicWidth(), getHeight() * 1f / d.getIntrinsicHeight());
    }

    /**
     * Shows the fitted image zoomed and panned, the pan kept so that the image covers the view, or
     * is centred along a side where it is smaller than the view.
     */
    private void fit() {
        float fit = fitScale();
        if (fit == 0)
            return;
        Drawable d = getDrawable();
        float offsetX = (getWidth() - d.getIntrinsicWidth() * fit) / 2 * zoom;
        float offsetY = (getHeight() - d.getIntrinsicHeight() * fit) / 2 * zoom;
        transX = clamp(getWidth(), d.getIntrinsicWidth() * fit * zoom, offsetX, transX);
        transY = clamp(getHeight(), d.getIntrinsicHeight() * fit * zoom, offsetY, transY);
        Matrix matrix = new Matrix();
        matrix.setScale(fit * zoom, fit * zoom);
        matrix.postTranslate(offsetX + transX, offsetY + transY);
        setImageMatrix(matrix);
    }

    private static float clamp(int view, float size, float offset, float trans) {
        if (size <= view)
            return (view - size) / 2 - offset;
        return Math.max(view - size - offset, Math.min(-offset, trans));
    }
}

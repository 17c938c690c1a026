/*
 * Keeps a matrix that drives the shown photo and rebuilds it on each move from savedMatrix, the
 * matrix at the start of the current gesture, so moves never add up on top of one another.
 * ACTION_DOWN starts a drag. A second finger more than 10 px away switches to scale and rotate
 * about the two fingers' starting midpoint. Lifting any finger ends the gesture.
 */
package com.syrovio.studio.london.man.suit.views;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Holds the photo under the suit: one finger moves it, two fingers zoom and rotate it about
 * their midpoint. Disabled, it ignores touches.
 */
public class ZoomRoateImageView extends ImageView {
    /**
     * mode picks what ACTION_MOVE does. DRAG translates, ZOOM scales and rotates, and NONE only
     * reapplies the current matrix.
     */
    private static final int NONE = 0, DRAG = 1, ZOOM = 2;
    private final Matrix matrix = new Matrix(), savedMatrix = new Matrix();
    private int mode = NONE;
    private float startX, startY, midX, midY, startDistance, startAngle;

    public ZoomRoateImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is left unconsumed, so a disabled view receives none of the gesture's later
        // events.
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                startX = event.getX();
                startY = event.getY();
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                // A start distance of 10 px or less is never used as the scale divisor. Such a
                // second touch is ignored and mode keeps its value.
                if (startDistance > 10f) {
                    savedMatrix.set(matrix);
                    startAngle = angle(event);
                    midX = (event.getX(0) + event.getX(1)) / 2;
                    midY = (event.getY(0) + event.getY(1)) / 2;
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture. A finger still down does not drag again
                // until a new ACTION_DOWN.
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startX, event.getY() - startY);
                } else if (mode == ZOOM && event.getPointerCount() > 1) {
                    // Fingers that start at (100,100) and (200,100) are 100 px apart at angle 0.
                    // Moving the second finger to (100,300) gives 200 px and 90 degrees, so scale
                    // is 2 with a quarter turn.
                    float scale = distance(event) / startDistance;
                    matrix.set(savedMatrix);
                    matrix.postScale(scale, scale, midX, midY);
                    // Both steps are post-concatenated, so they act after the saved transform and
                    // about the same fixed midpoint.
                    matrix.postRotate(angle(event) - startAngle, midX, midY);
                }
                setImageMatrix(matrix);
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        // This is the angle from finger 0 to finger 1 with y pointing down. A clockwise turn on
        // screen gives a positive angle, the same direction postRotate uses.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}

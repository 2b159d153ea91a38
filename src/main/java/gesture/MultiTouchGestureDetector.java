package gesture;

import android.view.MotionEvent;
import android.view.View;

/**
 * Two-finger pinch and twist on a view that is itself moved, scaled and rotated by the gesture.
 *
 * Spread and angle are measured in the parent's space (the event's view-local points mapped
 * through the view's matrix), so they do not change when the view is transformed between events.
 * The focus stays in view-local coordinates, the space the listener pans and pivots in.
 */
public class MultiTouchGestureDetector {

    public abstract static class GestureListener {
        /** Returning false ignores the gesture until the next pointer change. */
        public abstract boolean onScaleBegin(View view, MultiTouchGestureDetector detector);

        public abstract boolean onScale(View view, MultiTouchGestureDetector detector);
    }

    private final GestureListener listener;
    private boolean inProgress;
    private float prevSpan, currSpan;
    private float rotationAngle;
    private float focusX, focusY;

    public MultiTouchGestureDetector(GestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(View view, MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                // Any change in the fingers restarts the gesture from the first two that remain,
                // so nothing jumps when a finger joins or lifts.
                int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                inProgress = false;
                if (event.getPointerCount() - (skip == -1 ? 0 : 1) >= 2) {
                    measure(view, event, skip);
                    prevSpan = currSpan;
                    inProgress = listener.onScaleBegin(view, this);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    measure(view, event, -1);
                    // The editors multiply the view's scale by the factor on every event, so the
                    // factor is always relative to the previous event, whatever onScale returns.
                    listener.onScale(view, this);
                    prevSpan = currSpan;
                }
                break;
        }
        return true;
    }

    private void measure(View view, MotionEvent event, int skip) {
        int i0 = skip == 0 ? 1 : 0;
        int i1 = i0 + 1;
        if (i1 == skip) i1++;
        float x0 = event.getX(i0), y0 = event.getY(i0);
        float x1 = event.getX(i1), y1 = event.getY(i1);
        focusX = (x0 + x1) / 2f;
        focusY = (y0 + y1) / 2f;
        float[] pts = { x0, y0, x1, y1 };
        view.getMatrix().mapPoints(pts);
        float dx = pts[2] - pts[0];
        float dy = pts[3] - pts[1];
        currSpan = (float) Math.hypot(dx, dy);
        rotationAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public float getScaleFactor() {
        return prevSpan > 0f ? currSpan / prevSpan : 1f;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }
}

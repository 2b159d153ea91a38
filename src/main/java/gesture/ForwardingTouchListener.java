package gesture;

import android.view.MotionEvent;
import android.view.View;

/**
 * Drags, pinch-zooms and rotates the touched view, the way the template editor moves its photo
 * slots, and hands every event to the wrapped listener, which keeps the screen's own tap logic.
 */
public class ForwardingTouchListener implements View.OnTouchListener {

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 10.0f;

    private final View.OnTouchListener listener;
    private final MultiTouchGestureDetector gestureDetector = new MultiTouchGestureDetector(new ScaleRotateCallback());
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private float lastX, lastY;

    public ForwardingTouchListener(View.OnTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        listener.onTouch(v, ev);
        gestureDetector.onTouchEvent(v, ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Event coordinates are view-local and the view follows the finger, so the drag
                // is always measured from the touch-down point.
                lastX = ev.getX();
                lastY = ev.getY();
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = ev.findPointerIndex(activePointerId);
                // During a two-finger gesture the pan comes from onScale only.
                if (pointerIndex != -1 && !gestureDetector.isInProgress()) {
                    translateView(v, ev.getX(pointerIndex) - lastX, ev.getY(pointerIndex) - lastY);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int pointerIndex = ev.getActionIndex();
                if (ev.getPointerId(pointerIndex) == activePointerId) {
                    // Hand the drag to another finger, restarting from where it is so the view
                    // does not jump.
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }
        return true;
    }

    /** A local delta is mapped through the view's scale and rotation into a parent translation. */
    private static void translateView(View view, float dx, float dy) {
        float[] pts = { dx, dy };
        view.getMatrix().mapVectors(pts);
        view.setTranslationX(view.getTranslationX() + pts[0]);
        view.setTranslationY(view.getTranslationY() + pts[1]);
    }

    /** Moves the pivot and shifts the translation back, so the view stays where it is on screen. */
    private static void setPivotKeepPosition(View view, float px, float py) {
        if (view.getPivotX() == px && view.getPivotY() == py) return;
        float[] before = { 0f, 0f };
        view.getMatrix().mapPoints(before);
        view.setPivotX(px);
        view.setPivotY(py);
        float[] after = { 0f, 0f };
        view.getMatrix().mapPoints(after);
        view.setTranslationX(view.getTranslationX() - (after[0] - before[0]));
        view.setTranslationY(view.getTranslationY() - (after[1] - before[1]));
    }

    private static float normalizeAngle(float angle) {
        if (angle > 180f) angle -= 360f;
        else if (angle < -180f) angle += 360f;
        return angle;
    }

    private class ScaleRotateCallback extends MultiTouchGestureDetector.GestureListener {

        private float startFocusX, startFocusY;
        private final RotationTracker rotationTracker = new RotationTracker();

        @Override
        public boolean onScaleBegin(View view, MultiTouchGestureDetector detector) {
            startFocusX = detector.getFocusX();
            startFocusY = detector.getFocusY();
            rotationTracker.set(detector.getRotationAngle());
            return true;
        }

        @Override
        public boolean onScale(View view, MultiTouchGestureDetector detector) {
            float rotationDelta = RotationTracker.computeDelta(rotationTracker, detector.getRotationAngle());
            // Zoom and rotation are centred where the two fingers first came down.
            setPivotKeepPosition(view, startFocusX, startFocusY);
            translateView(view, detector.getFocusX() - startFocusX, detector.getFocusY() - startFocusY);
            float scale = view.getScaleX() * detector.getScaleFactor();
            scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotation(normalizeAngle(view.getRotation() + rotationDelta));
            return false;
        }
    }
}

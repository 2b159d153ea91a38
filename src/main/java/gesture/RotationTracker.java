package gesture;

/**
 * Remembers the last finger angle of a two-finger gesture, so each event can turn the view by
 * the change since the one before.
 */
public class RotationTracker {

    private float lastAngle;

    public void set(float angle) {
        lastAngle = angle;
    }

    /**
     * Returns the turn from the last angle seen to this one, in (-180, 180], and stores this one.
     * The atan2 angle jumps at the +-180 seam, so 170 to -170 is a turn of +20, not -340.
     */
    public static float computeDelta(RotationTracker tracker, float angle) {
        float delta = angle - tracker.lastAngle;
        if (delta > 180f) delta -= 360f;
        else if (delta <= -180f) delta += 360f;
        tracker.lastAngle = angle;
        return delta;
    }
}

package motion;

/** The motion state handed to GuideUtils.applyMotion implementations. */
public class MotionState {
}

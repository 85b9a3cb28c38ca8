/*
 * Immutable record of four system-window inset values, set once in the constructor and read
 * through one accessor per side; nothing here checks their range.
 */
package app.viewcore;

/** System-window insets at one moment. */
public class InsetsSnapshot {

    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public InsetsSnapshot(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int leftInset() {
        return left;
    }

    public int topInset() {
        return top;
    }

    public int rightInset() {
        return right;
    }

    public int bottomInset() {
        return bottom;
    }
}

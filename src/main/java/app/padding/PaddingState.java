/*
 * Four mutable padding values in the order start, top, end, bottom, the same order as the
 * constructor's arguments.
 */
package app.padding;

/** A view's padding (start, top, end, bottom). */
public class PaddingState {

    public int start;
    public int top;
    public int end;
    public int bottom;

    public PaddingState(int start, int top, int end, int bottom) {
        this.start = start;
        this.top = top;
        this.end = end;
        this.bottom = bottom;
    }
}

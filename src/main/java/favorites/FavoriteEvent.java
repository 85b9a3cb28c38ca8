/*
 * An immutable event holding a kind code and the fragment it came from; both are fixed at
 * construction.
 */
package favorites;

import androidx.fragment.app.Fragment;

/** Posted after a guide's favourite state changed. */
public class FavoriteEvent {

    public final int kind;
    public final Fragment source;

    public FavoriteEvent(int kind, Fragment source) {
        this.kind = kind;
        this.source = source;
    }
}

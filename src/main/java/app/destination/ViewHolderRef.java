/*
 * Mutable holder for one list row's TaggedHandler, so it can be replaced later.
 */
package app.destination;

import app.util5.TaggedHandler;

/** A list row's image handler. */
public class ViewHolderRef {

    public TaggedHandler holder;

    public ViewHolderRef(TaggedHandler holder) {
        this.holder = holder;
    }
}

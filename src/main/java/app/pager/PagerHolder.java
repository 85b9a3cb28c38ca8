/*
 * Holds the pager as Object, so callers must cast it.
 */
package app.pager;

/** The pager a page action moves. */
public class PagerHolder {

    public Object pager;

    public PagerHolder(Object pager) {
        this.pager = pager;
    }
}

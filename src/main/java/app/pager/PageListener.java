/*
 * Three pager callbacks; an implementation must provide all of them, since none has a default.
 */
package app.pager;

/** Page changes of a pager (selected page, scroll offset, scroll state). */
public interface PageListener {

    void onPageSelected(int position);

    void onPageScrolled(int position, float positionOffset);

    void onPageScrollStateChanged(int state);
}

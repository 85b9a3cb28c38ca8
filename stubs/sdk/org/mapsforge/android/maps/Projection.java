// Stand-in for the mapsforge 0.3 map library (org.mapsforge.android.maps), not the real library.
package org.mapsforge.android.maps;

/** Converts between a map view's screen pixels and map positions. */
public interface Projection {
}

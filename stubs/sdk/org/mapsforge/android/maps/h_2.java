// Stand-in for the mapsforge 0.3 map library (org.mapsforge.android.maps), not the real library.
package org.mapsforge.android.maps;

/** A map view's owner (the type the bubble renderer is handed). */
public interface h_2 {
}

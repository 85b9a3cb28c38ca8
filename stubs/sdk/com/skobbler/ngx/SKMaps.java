// Stand-in for the Skobbler maps SDK (com.skobbler.ngx), not the real library.
package com.skobbler.ngx;

/** The map engine: set up once by the app. */
public class SKMaps {

    private static final SKMaps INSTANCE = new SKMaps();

    private volatile boolean initialized;

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    public boolean isSKMapsInitialized() {
        // Nothing here sets this, so it is always false; Skobbler reports true once the app has
        // initialised the engine.
        return initialized;
    }
}

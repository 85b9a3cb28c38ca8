// Stand-in for the Skobbler maps SDK (com.skobbler.ngx), not the real library.
package com.skobbler.ngx.packages;

/** An offline map package. */
public class SKPackage {

    private final String name;

    public SKPackage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

// Stand-in for the Skobbler maps SDK (com.skobbler.ngx), not the real library.
package com.skobbler.ngx.packages;

import java.util.ArrayList;
import java.util.List;

/** The offline map packages on the device. */
public class SKPackageManager {

    private static final SKPackageManager INSTANCE = new SKPackageManager();

    /**
     * Never filled: no package is ever installed here, unlike Skobbler, which lists the device's
     * downloaded packages.
     */
    private final List<SKPackage> installed = new ArrayList<>();

    public static SKPackageManager getInstance() {
        return INSTANCE;
    }

    public synchronized SKPackage[] getInstalledPackages() {
        return installed.toArray(new SKPackage[0]);
    }

    /** Removes the package with this code; false when it is not installed. */
    public synchronized boolean deleteOfflinePackage(String code) {
        for (int i = 0; i < installed.size(); i++) {
            if (installed.get(i).getName().equalsIgnoreCase(code)) {
                installed.remove(i);
                return true;
            }
        }
        return false;
    }
}

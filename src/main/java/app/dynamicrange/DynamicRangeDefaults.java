/*
 * Holds one shared MultiTypeHandler, kind 25 with no target, used as the dynamic-range answer.
 */
package app.dynamicrange;

import app.dispatch3.MultiTypeHandler;

/** The dynamic ranges of a camera that reports none (standard range only). */
public final class DynamicRangeDefaults {

    public static final MultiTypeHandler DEFAULT = new MultiTypeHandler((Object) null, 25);

    private DynamicRangeDefaults() {
    }
}

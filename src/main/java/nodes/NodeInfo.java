/*
 * Wraps one AccessibilityNodeInfo; NodeProvider unwraps it from its callback's results.
 */
package nodes;

import android.view.accessibility.AccessibilityNodeInfo;

/** An accessibility node made by a node provider's callback. */
public class NodeInfo {

    public final AccessibilityNodeInfo info;

    public NodeInfo(AccessibilityNodeInfo info) {
        this.info = info;
    }
}

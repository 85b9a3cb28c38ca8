/*
 * Forwards the accessibility framework's requests to a FormTaskCallback. Node creation and focus
 * lookups go to the callback's loaders, and the NodeInfo results come back unwrapped. Actions go
 * to onExtra, whose boolean answer is returned unchanged.
 */
package nodes;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import accommodation.FormTaskCallback;

/** Accessibility node provider that hands each request to the callback (its loaders and extra actions). */
public class NodeProvider extends AccessibilityNodeProvider {

    public final FormTaskCallback callback;

    public NodeProvider(FormTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        NodeInfo node = callback.createLoader(virtualViewId);
        // A null NodeInfo from the loader is passed on as a null node instead of being
        // dereferenced.
        return node == null ? null : node.info;
    }

    @Override
    public AccessibilityNodeInfo findFocus(int focus) {
        // The focus type the framework asks about is passed to the cached loader as its argument.
        NodeInfo node = callback.createCachedLoader(focus);
        return node == null ? null : node.info;
    }

    @Override
    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return callback.onExtra(virtualViewId, action, arguments);
    }
}

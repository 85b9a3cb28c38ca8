/*
 * Wraps setAccessible(true), so reflective access to members goes through one instance.
 */
package app.reflectaccess;

import java.lang.reflect.AccessibleObject;

/** Makes reflective members accessible. */
public class ReflectionAccessor {

    public void makeAccessible(AccessibleObject object) {
        object.setAccessible(true);
    }
}

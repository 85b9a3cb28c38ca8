/*
 * Holds one shared ReflectionAccessor and formats constructors as readable signatures.
 */
package app.reflect;

import java.lang.reflect.Constructor;

import app.reflectaccess.ReflectionAccessor;

/** Reflection helpers. */
public final class ReflectionUtils {

    public static final ReflectionAccessor ACCESSOR = new ReflectionAccessor();

    private ReflectionUtils() {
    }

    /** "pkg.Type#Type(param types)". */
    public static String describe(Constructor<?> constructor) {
        // For a constructor of pkg.Foo taking an int and a String this gives "pkg.Foo#Foo(int,
        // String)"; a nested class shows as pkg.Outer$Inner#Inner(...).
        StringBuilder text = new StringBuilder(constructor.getDeclaringClass().getName())
                .append('#').append(constructor.getDeclaringClass().getSimpleName()).append('(');
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(types[i].getSimpleName());
        }
        return text.append(')').toString();
    }
}

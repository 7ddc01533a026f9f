/*
 * Looks a class up with Class.forName; a name that cannot be found throws ClassNotFoundException.
 */
package app.ui;

/** Loads a class by name for MelnovoApplication.nativeCb_resolverCall. */
public final class ResolverLoader {
    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }
}

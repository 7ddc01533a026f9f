/*
 * Resolves a class with Class.forName, which also initializes it; unknown names throw
 * ClassNotFoundException.
 */
package app.ui;

/** Loads a class by name for the reflective calls of MelnovoApplication. */
public final class ReflectiveLoader {
    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }
}

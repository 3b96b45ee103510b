/*
 * Exposes the C2D_MESSAGE permission name as a constant string.
 */
package eu.selralia.pushlibrary;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "${packageName}.permission.C2D_MESSAGE";
    }
}

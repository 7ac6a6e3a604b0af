/*
 * Holds the app's message permission name as a string constant.
 */
package ar.com.obnevo;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "ar.com.obnevo.permission.C2D_MESSAGE";
    }
}

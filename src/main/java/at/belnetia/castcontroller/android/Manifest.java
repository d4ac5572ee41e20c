/*
 * Holds the app's C2D_MESSAGE permission name as a constant, reachable as Manifest.permission.
 */
package at.belnetia.castcontroller.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="at.belnetia.castcontroller.android.permission.C2D_MESSAGE";
    }
}

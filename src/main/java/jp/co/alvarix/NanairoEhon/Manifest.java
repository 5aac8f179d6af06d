/*
 * Exposes the app's package-qualified C2D_MESSAGE permission name as a compile-time string
 * constant.
 */
package jp.co.alvarix.NanairoEhon;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.alvarix.NanairoEhon.permission.C2D_MESSAGE";
    }
}

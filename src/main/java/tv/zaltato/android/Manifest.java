/*
 * Holds the app's custom permission name as a string constant.
 */
package tv.zaltato.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tv.zaltato.android.permission.C2D_MESSAGE";
    }
}

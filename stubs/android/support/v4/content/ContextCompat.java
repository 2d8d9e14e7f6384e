/*
 * Stand-in for the support library's ContextCompat, written for this app: permission check and
 * colour lookup on the platform Context.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    private ContextCompat() {
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkSelfPermission(permission);
    }

    /** The colour of a colour resource in the context's theme. */
    public static int getColor(Context context, int colorId) {
        // Needs API 23; the support class falls back on older releases.
        return context.getColor(colorId);
    }
}

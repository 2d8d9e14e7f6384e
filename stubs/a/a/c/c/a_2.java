/*
 * Stand-in for the support library's ContextCompat, written for this app: permission check and
 * colour lookup on the platform Context.
 */
package a.a.c.c;

import android.content.Context;

public class a_2 {

    private a_2() {
    }

    /** checkSelfPermission: PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkSelfPermission(permission);
    }

    /** getColor: the colour of a colour resource in the context's theme. */
    public static int b(Context context, int colorId) {
        return context.getColor(colorId);
    }
}

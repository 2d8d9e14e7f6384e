/*
 * Stand-in for the support library's DrawableCompat, written for this app: wrap (a mutable copy
 * so tinting does not change other users of the drawable) and tint.
 */
package a.a.c.d.b;

import android.graphics.drawable.Drawable;

public class a_2 {

    private a_2() {
    }

    /** wrap */
    public static Drawable q(Drawable drawable) {
        return drawable == null ? null : drawable.mutate();
    }

    /** setTint */
    public static void m(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.setTint(color);
        }
    }
}

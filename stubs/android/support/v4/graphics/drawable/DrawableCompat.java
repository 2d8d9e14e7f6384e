/*
 * Stand-in for the support library's DrawableCompat, written for this app: wrap (a mutable copy
 * so tinting does not change other users of the drawable) and tint.
 */
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {

    private DrawableCompat() {
    }

    public static Drawable wrap(Drawable drawable) {
        return drawable == null ? null : drawable.mutate();
    }

    public static void setTint(Drawable drawable, int color) {
        // Null is skipped here; the support class would throw.
        if (drawable != null) {
            drawable.setTint(color);
        }
    }
}

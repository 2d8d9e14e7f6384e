/*
 * Stand-in for the support library's ResourcesCompat, written for this app: colour lookup.
 */
package a.a.c.c.k;

import android.content.res.Resources;

public class d_2 {

    private d_2() {
    }

    /** getColor; theme may be null. */
    public static int a(Resources resources, int colorId, Resources.Theme theme) {
        return resources.getColor(colorId, theme);
    }
}

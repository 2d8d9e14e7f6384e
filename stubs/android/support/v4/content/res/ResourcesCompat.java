/*
 * Stand-in for the support library's ResourcesCompat, written for this app: colour lookup.
 */
package android.support.v4.content.res;

import android.content.res.Resources;

public class ResourcesCompat {

    private ResourcesCompat() {
    }

    /** theme may be null. */
    public static int getColor(Resources resources, int colorId, Resources.Theme theme) {
        // Needs API 23, unlike the support class.
        return resources.getColor(colorId, theme);
    }
}

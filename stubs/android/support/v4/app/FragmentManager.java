/*
 * Stand-in for the support library's FragmentManager, written for this app: wraps the activity's
 * platform FragmentManager, which does the actual work.
 */
package android.support.v4.app;

@SuppressWarnings("deprecation")
public class FragmentManager {
    private final android.app.FragmentManager platformManager;

    public FragmentManager(android.app.FragmentManager platformManager) {
        this.platformManager = platformManager;
    }

    /** The wrapped platform manager. */
    public android.app.FragmentManager platformManager() {
        return platformManager;
    }
}

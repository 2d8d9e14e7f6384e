/*
 * Stand-in for the support library's ActionBar, written for this app: a thin wrapper around the
 * platform action bar that AppCompatActivity.getSupportActionBar() hands out.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar platformBar;

    ActionBar(android.app.ActionBar platformBar) {
        this.platformBar = platformBar;
    }

    /** Shows or hides the "up" arrow. */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        platformBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}

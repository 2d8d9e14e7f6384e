/*
 * Stand-in for the support library's AppCompatActivity, written for this app: a platform Activity
 * that hands out support-style wrappers for its fragment manager and action bar.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

@SuppressWarnings("deprecation")
public class AppCompatActivity extends Activity {
    private FragmentManager supportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return supportFragmentManager;
    }

    /** The window must have no action bar of its own (a NoActionBar theme), as on the platform. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** Null when the activity has no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper on every call here, unlike the support library, which keeps and returns
        // one ActionBar object.
        return bar == null ? null : new ActionBar(bar);
    }
}

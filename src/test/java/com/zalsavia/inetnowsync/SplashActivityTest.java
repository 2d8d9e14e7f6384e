/*
 * Launches SplashActivity as the launcher would and checks that on these machines the root check
 * trips. A dialog with the device-not-supported title and root-detected message shows, no other
 * activity starts, and its positive button finishes the splash.
 */
package com.zalsavia.inetnowsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherStartShowsTheRootWarningOnTheseMachines() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Idles the main looper so the warning dialog posted during startup is showing.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        SplashActivity activity = controller.get();
        assertEquals(activity.getString(R.string.device_not_supported), shadow.getTitle().toString());
        assertEquals(activity.getString(R.string.root_detected), shadow.getMessage().toString());
        // Nothing goes past the warning.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's handling is posted as well, so the looper is idled before checking that the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

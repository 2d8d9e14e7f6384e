/*
 * Exercises the app's screens under Robolectric against the server from Host.startInet: sign-in
 * success and failure, field validation, the forced EULA, the main menu and the tabs. signIn
 * builds LoginActivity and runs its private LoginTask by reflection, because on these machines the
 * root check holds back the login button. It waits for the task to finish, then idles so the
 * task's result handling runs on the main looper before any assertion.
 */
package com.zalsavia.inetnowsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.InetStandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private InetStandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startInet();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Runs the sign-in that the login button starts once the root check lets it (on these machines
     * it does not), with the fields' values.
     */
    @SuppressWarnings("unchecked")
    private static LoginActivity signIn(String password, String url) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Found by its binary name; the constructor takes the enclosing activity as its only
        // argument, as an inner class's does.
        Constructor<?> constructor = Class.forName(LoginActivity.class.getName() + "$LoginTask")
                .getDeclaredConstructor(LoginActivity.class);
        // The inner class and its constructor are not public, so access must be opened before
        // newInstance.
        constructor.setAccessible(true);
        AsyncTask<String, String, Boolean> task = (AsyncTask<String, String, Boolean>) constructor.newInstance(activity);
        // The parameters are the user, the password, the URL, then "120", which comes back as the
        // no-instrument delay, and "60".
        task.execute(Host.USER, password, url, "120", "60");
        // Blocks for the background result, up to 10 s; a longer run throws TimeoutException and
        // fails the test.
        task.get(10, TimeUnit.SECONDS);
        // Idles so the result step, posted to the main looper, shows its toast or dialog and saves
        // the settings.
        Host.idle();
        return activity;
    }

    @Test
    public void aSignInStoresTheCredentialsEncryptedWithTheServerAndDelays() throws Exception {
        LoginActivity activity = signIn(Host.PASSWORD, server.getUrl());

        assertEquals(activity.getString(R.string.login_successful), ShadowToast.getTextOfLatestToast());
        // A successful sign-in closes the screen.
        assertTrue(activity.isFinishing());
        AppSettings settings = new AppSettings();
        assertEquals(Host.USER, settings.getUserId());
        assertEquals(Host.PASSWORD, settings.getPassword());
        assertEquals(server.getUrl(), settings.getInetUrl());
        assertEquals(120, settings.getNoInstrumentDelay());
        assertFalse(settings.isCredentialsInvalid());
        // The token was good for the test upload.
        assertEquals(1, server.getInstrumentUploads().size());
        // The raw preference under inet_password must not contain the plain password, so it is
        // stored encoded.
        String stored = Host.app().getSharedPreferences("com.zalsavia.inetnowsync", 0).getString("inet_password", "");
        assertFalse(stored.contains(Host.PASSWORD));
        // A cleared URL in this DEV build falls back to DEV's own server.
        settings.setInetUrl("");
        assertEquals("https://dev.portal.example:9443", settings.getInetUrl());
    }

    @Test
    public void aRejectedPasswordOrAnUnreachableServerGivesItsTextAndStoresNothing() throws Exception {
        LoginActivity activity = signIn("wrong", server.getUrl());
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.login_in_failed), alert.getTitle().toString());
        assertEquals(activity.getString(R.string.invalid_resource_owner_credential), alert.getMessage().toString());
        // After a rejected password nothing is stored, so credentials still count as missing.
        assertTrue(new AppSettings().isCredentialsMissing());

        // The URL is kept and the server closed, so the second sign-in cannot connect and gets the
        // connection-failure text instead of the credential one.
        String closed = server.getUrl();
        server.close();
        activity = signIn(Host.PASSWORD, closed);
        alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.unable_to_connect_to_inet), alert.getMessage().toString());
        assertTrue(new AppSettings().isCredentialsMissing());
    }

    @Test
    public void anEmptyFieldStopsBeforeAnyCall() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.userid)).setText("");
        ((TextView) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.log_in_button).performClick();
        Host.idle();

        assertEquals(activity.getString(R.string.error_field_required),
                ((TextView) activity.findViewById(R.id.userid)).getError().toString());
        assertNull(((TextView) activity.findViewById(R.id.password)).getError());
        // No grant reached the server, so validation stopped before any network call.
        assertTrue(server.getGrantTypes().isEmpty());
    }

    @Test
    public void acceptingTheForcedEulaStoresItAndOpensTheMainScreenAgain() {
        // The forcing extra's key is the package name plus ".forced", with the value 1.
        Intent forced = new Intent(Host.app(), LegalActivity.class).putExtra(Host.app().getPackageName() + ".forced", 1);
        LegalActivity activity = Robolectric.buildActivity(LegalActivity.class, forced).setup().get();
        assertFalse(new AppSettings().isEulaAccepted());

        activity.findViewById(R.id.accept_button).performClick();

        // Accepting is written to the settings before the screen moves on.
        assertTrue(new AppSettings().isEulaAccepted());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Parallel arrays: clicking item i must report the click as handled and start screen i.
        int[] items = {R.id.menu_action_login, R.id.menu_action_send_log, R.id.menu_action_legal, R.id.menu_action_about};
        Class<?>[] screens = {LoginActivity.class, SendLogActivity.class, LegalActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The privacy item opens a web page with ACTION_VIEW rather than an app screen.
        shadowOf(activity).clickMenuItem(R.id.menu_action_privacy_statement);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.company.example/privacy-statement/"), browser.getData());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().contains("7.5.0.7"));
    }

    @Test
    public void theTabsShowTheStatusAndActivityPages() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = activity.findViewById(R.id.tabs);
        // Exactly two tabs. At launch the first is selected, so the status text shows and the
        // activity list is hidden.
        assertEquals(2, tabs.getChildCount());
        assertEquals(activity.getString(R.string.section_status), ((TextView) tabs.getChildAt(0)).getText().toString());
        assertTrue(activity.findViewById(R.id.tv_status).isShown());
        assertFalse(activity.findViewById(R.id.activityRecyclerView).isShown());

        // Selecting the second tab swaps which view is shown.
        tabs.getChildAt(1).performClick();
        Host.idle();

        assertEquals(activity.getString(R.string.section_activity), ((TextView) tabs.getChildAt(1)).getText().toString());
        assertTrue(activity.findViewById(R.id.activityRecyclerView).isShown());
        assertFalse(activity.findViewById(R.id.tv_status).isShown());
    }
}

/*
 * Hosts a pager with two tabs, status and activity, and uses its lifecycle to route the user.
 * onCreate checks Google Play services and records whether location permission is missing.
 * onResume sends the user to LegalActivity until the EULA is accepted, then to LoginActivity while
 * credentials are missing; otherwise it asks once for location permission and starts and pings
 * LiveService. The activity tab's first visible item is kept in firstVisibleTab across onPause and
 * the saved instance state. InstrumentStore is opened in onStart and closed in onStop, and a
 * DEV-only switch in the menu starts or stops the service.
 */
package com.zalsavia.inetnowsync;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zalsavia.inetnowsync.inet.Instrument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends android.support.v7.app.AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(MainActivity.class);

    private SectionsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private StatusFragment statusFragment;
    private ActivityFragment activityFragment;

    /**
     * Holds the most recent permission dialog so that onDestroy can dismiss it before the window
     * goes away.
     */
    private AlertDialog dialog;
    /**
     * A pair of position and item id for the activity tab; it stays (-1, 0) until onPause or
     * onRestoreInstanceState records a value.
     */
    private Pair<Integer, Long> firstVisibleTab = new Pair<>(-1, 0L);
    /**
     * Set in onCreate and consumed once in onResume, so the permission request comes after the
     * legal and login checks have passed.
     */
    private boolean locationPermissionPending;

    /**
     * Returns true only when Google Play services are available. Otherwise it finishes this
     * activity and returns false; it first opens GooglePlayServicesActivity when the problem can
     * be resolved by the user, and only shows a toast when it cannot.
     */
    private boolean checkGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(this);
        logger.debug(String.format("isGooglePlayServicesAvailable=%s", apiAvailability.getErrorString(status)));
        if (status != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(status)) {
                startActivity(new Intent(this, GooglePlayServicesActivity.class));
                finish();
            }
            else {
                logger.debug(getString(R.string.google_play_services_error));
                Toast.makeText(this, R.string.google_play_services_error, Toast.LENGTH_LONG).show();

                logger.debug("checkForGooglePlayServices calling finish()!");
                finish();
            }
            return false;
        }
        return true;
    }

    private boolean isLocationPermissionMissing(Activity activity) {
        // Before Android 6.0, permissions are granted at install time, so this reports nothing
        // missing there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    private void startLiveServices() {
        LiveServiceStarter liveServiceStarter = new LiveServiceStarter(this);
        // The service is started without a token here, unlike after a login; the ping then asks it
        // for its latest data.
        liveServiceStarter.startServiceWithoutToken();

        pingLiveService();
    }

    /**
     * In forced mode, the extra tells LegalActivity that it was required, and CLEAR_TOP together
     * with finish() removes MainActivity from the back stack until it is started again.
     */
    private void startLegalActivity(boolean forced) {
        Intent i = new Intent(this, LegalActivity.class);
        if (forced) {
            i.putExtra(getPackageName() + ".forced", 1);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(i);
        if (forced)
            finish();
    }

    /**
     * Works like startLegalActivity, for LoginActivity, whose forced handling starts MainActivity
     * again after a successful login.
     */
    private void startLoginActivity(boolean forced) {
        Intent i = new Intent(this, LoginActivity.class);
        if (forced) {
            i.putExtra(getPackageName() + ".forced", 1);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(i);
        if (forced)
            finish();
    }

    class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Keeps a reference to each fragment it creates; onPause reads the activity tab's
            // scroll position through activityFragment.
            if (position == 0) {
                statusFragment = new StatusFragment();
                return statusFragment;
            } else if (position == 1) {
                activityFragment = new ActivityFragment();
                return activityFragment;
            }
            // getCount returns 2, so the pager never asks for another position.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.section_status);
            } else if (position == 1) {
                return getString(R.string.section_activity);
            }
            return "";
        }
    }

    public Pair<Integer, Long> getFirstVisibleTab() {
        return firstVisibleTab;
    }

    public void pingLiveService() {
        // Does nothing unless LiveService is already running, so a ping never starts the service
        // on its own.
        if (!Utils.isServiceRunning(this, LiveService.class)) {
            logger.warn("pingService, service is not running");
            return;
        }

        logger.debug("pingLiveService requesting ACTION_LAST");
        Intent serviceIntent = new Intent(this, LiveService.class);
        // Two separate intents are sent to onStartCommand: one asks for the latest instrument, the
        // other for a location update.
        serviceIntent.setAction(Instrument.actionLast);
        startService(serviceIntent);

        serviceIntent = new Intent(this, LiveService.class);
        serviceIntent.setAction(LiveService.LOCATION_ACTION);
        startService(serviceIntent);
    }

    /**
     * Shows an explanation dialog first when the system says one should be shown, and requests the
     * permission directly otherwise. The return value is false on every path.
     */
    boolean requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setMessage(R.string.location_permission_explanation)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                        }
                    })
                    .create();
            dialog.show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        return false;
    }

    public void setFirstVisibleTab(Pair<Integer, Long> firstVisibleTab) {
        this.firstVisibleTab = firstVisibleTab;
    }

    /**
     * Opens the system prompt to turn Bluetooth on only when an adapter exists and is off; with no
     * adapter, or with Bluetooth already on, nothing happens.
     */
    public void onBluetoothCardClick(View view) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
        }
        else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.info("onCreate");
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // If the check failed, the activity is already finishing, so the permission state is not
        // recorded.
        if (!checkGooglePlayServices())
            return;

        locationPermissionPending = isLocationPermissionMissing(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem mi = menu.findItem(R.id.menu_toggle_service);
        // The switch lives in the menu item's custom action view and is looked up inside that
        // layout.
        RelativeLayout layout = (RelativeLayout) mi.getActionView();
        final SwitchCompat switchButton = layout.findViewById(R.id.toggle_service_switch);

        // Outside DEV the switch item is hidden and gets no listener.
        if (App.getEnvironment() != App.Environment.DEV) {
            mi.setVisible(false);
        }
        else {
            AppSettings appSettings = new AppSettings();

            switchButton.setChecked(appSettings.isServiceEnabled());
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings appSettings = new AppSettings();
                    // The setting is saved before the service is started or stopped, so the stored
                    // state matches what the user chose.
                    appSettings.setLiveServiceEnabled(isChecked);

                    if (isChecked) {
                        startLiveServices();
                    }
                    else {
                        Intent serviceIntent = new Intent(MainActivity.this, LiveService.class);
                        stopService(serviceIntent);
                    }
                }
            });
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        logger.info("onDestroy");
        // Dismissing the dialog here keeps it from outliving the activity's window.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        super.onDestroy();
    }

    public void onGpsCardClick(View view) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void onGpsNoPermissionCardClick(View view) {
        // When a rationale is due, the normal in-app request runs. Otherwise this offers to open
        // the app's details page in system settings, where the permission can be granted by hand.
        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestLocationPermission();
        } else {
            dialog = new AlertDialog.Builder(MainActivity.this)
                    .setCancelable(true)
                    .setMessage(R.string.location_permission_navigation)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                            // NEW_TASK starts the settings screen in its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_action_login) {
            startLoginActivity(false);
            return true;
        } else if (id == R.id.menu_action_send_log) {
            Intent i = new Intent(this, SendLogActivity.class);
            startActivity(i);
            return true;
        } else if (id == R.id.menu_action_privacy_statement) {
            // Opens the privacy statement web page in whatever app handles VIEW intents, such as a
            // browser.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/privacy-statement/"));
            startActivity(i);
            return true;
        } else if (id == R.id.menu_action_legal) {
            startLegalActivity(false);
            return true;
        } else if (id == R.id.menu_action_about) {
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        logger.info("onPause");

        // Records the activity tab's position on every pause so that onSaveInstanceState has a
        // current value to write.
        if (activityFragment != null) {
            setFirstVisibleTab(activityFragment.getFirstVisiblePosition());
        }

        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These keys must match those written in onSaveInstanceState; getInt and getLong return 0
        // when a key is absent.
        int firstVisibleTabPosition = savedInstanceState.getInt("firstVisibleActivityTabItemPosition");
        long firstVisibleTabId = savedInstanceState.getLong("firstVisibleActivityTabItemId");
        setFirstVisibleTab(new Pair<>(firstVisibleTabPosition, firstVisibleTabId));
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.info("onResume");

        if (Utils.showRootWarning(this)) {
            return;
        }

        AppSettings appSettings = new AppSettings();

        // The EULA is checked before credentials, so a fresh install sees the legal screen first.
        // Both forced starts finish this activity.
        if (!appSettings.isEulaAccepted())
            startLegalActivity(true);
        else if (appSettings.isCredentialsMissing())
            startLoginActivity(true);
        else {
            if (locationPermissionPending) {
                // The flag is cleared before the request, so the activity asks only once per
                // onCreate, even though onResume runs again after the permission dialog closes.
                locationPermissionPending = false;
                requestLocationPermission();
            }
            startLiveServices();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stored pair has unboxed position and id values; onRestoreInstanceState rebuilds it.
        outState.putInt("firstVisibleActivityTabItemPosition", getFirstVisibleTab().first);
        outState.putLong("firstVisibleActivityTabItemId", getFirstVisibleTab().second);
    }

    @Override
    protected void onStart() {
        logger.info("onStart");

        super.onStart();

        // InstrumentStore is opened here and closed in onStop, so the store is open only while the
        // activity is visible.
        InstrumentStore.initialize();
    }

    @Override
    protected void onStop() {
        logger.info("onStop");

        InstrumentStore.closeDatabase();
        super.onStop();
    }
}

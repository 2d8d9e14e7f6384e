/*
 * Gates app start-up: it runs the root warning and then the Bluetooth capability checks, and opens
 * MainActivity only when both pass. Each failed Bluetooth check shows a dialog that cannot be
 * cancelled, and its button either exits the app or continues to MainActivity, depending on the
 * allowExit flag and the environment.
 */
package com.zalsavia.inetnowsync;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class SplashActivity extends AppCompatActivity {

    /**
     * Make sure the device supports Bluetooth, BLE and multiple advertisement.
     *
     * @return {@code true} if the device's Bluetooth is supported
     */
    private boolean checkBluetoothSupport() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter==null) {
            showUnsupportedDialog(R.string.device_not_supported, R.string.bluetooth_not_supported, true);
            return false;
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showUnsupportedDialog(R.string.device_not_supported, R.string.bluetooth_no_ble, true);
            return false;
        }

        // Multiple advertisement is checked only while Bluetooth is on, and failing this check
        // still lets the user continue, because its dialog passes allowExit as false.
        if (bluetoothAdapter.isEnabled() &&
            !bluetoothAdapter.isMultipleAdvertisementSupported()) {
            showUnsupportedDialog(R.string.device_not_supported, R.string.bluetooth_no_multiple_advertisement, false);
            return false;
        }

        return true;
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing the splash keeps it out of the back stack, so pressing back from MainActivity
        // does not return here.
        finish();
    }

    private void showUnsupportedDialog(@StringRes int title, @StringRes int message, final boolean allowExit) {
        Log.w("SplashActivity", getString(message));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(allowExit ? R.string.dismiss : R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            // In the DEV environment even a fatal check continues to MainActivity; otherwise
            // finishAffinity closes this activity and those below it in the task.
            if (allowExit && App.getEnvironment()!= App.Environment.DEV) {
                finishAffinity();
            } else {
                openMainActivity();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the root warning is shown, start-up stops here and the Bluetooth checks are not run.
        if (Utils.showRootWarning(this)) return;
        if (!checkBluetoothSupport()) return;

        openMainActivity();
    }

}

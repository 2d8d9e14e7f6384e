/*
 * Shows a status screen for the sync service: Bluetooth, network and cloud icons, a colored status
 * line, and a column of troubleshooting cards. onCreate loads colors, drawables and receivers,
 * onCreateView binds the widgets, and onResume rebuilds the whole screen from the current
 * Bluetooth, network, location-permission and settings state before registering four receivers.
 * Those receivers then drive the shared fields (state, lastMessage, errorType, location,
 * networkConnected) and call setState, updateConnectionIcon and setCardVisible to redraw. Each
 * card change recounts the visible cards, which decides between the troubleshooting list and the
 * connected/not-connected panel.
 */
package com.zalsavia.inetnowsync;

import android.support.v4.app.Fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsavia.inetnowsync.inet.ApiError;
import com.zalsavia.inetnowsync.inet.AuthenticationError;
import com.zalsavia.inetnowsync.inet.Instrument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.TimeUnit;

public class StatusFragment extends Fragment {

  private static final Logger LOG = LoggerFactory.getLogger("com.zalsavia.inetnowsync.StatusFragment");

  private AppSettings preferences;
  /**
   * Network receiver registration goes through this helper rather than directly through the
   * activity, in onResume and onPause alike.
   */
  private NetworkMonitor connectionHelper;
  private BluetoothAdapter bluetoothAdapter;
  private BroadcastReceiver bluetoothStateReceiver;
  private BroadcastReceiver networkAvailabilityReceiver;
  private BroadcastReceiver providersChangedReceiver;
  /**
   * One receiver handles three actions: new instrument, last instrument status, and location
   * updates.
   */
  private BroadcastReceiver liveStatusReceiver = null;

  private ConnectivityManager connectivityManager;
  /**
   * Recomputed by updateNetworkState; read by the icon updates, the no-network card and the
   * live-status state choice.
   */
  private boolean networkConnected;
  /**
   * Seconds a location may age before the no-coverage card shows; 180 until onResume replaces it
   * with the stored notification delay.
   */
  private int coverageThreshold = 180;

  /**
   * Drives the status text, its background color, the Bluetooth icon's idle or active look, and
   * which connection panel shows when no card is visible.
   */
  private enum State {
    IDLE,                   // Bluetooth on, no instrument data received
    BT_OFF,                 // User has Bluetooth switched off
    MONITORING,             // one or more devices reporting in
    ERROR,                  // Error occured
    DEVICE_NOT_SUPPORTED    // The device cannot support BLE
  }

  // values received by the dynamic receivers
  private String errorType;
  /**
   * onResume sets this to null, so the initial null-location object only lasts until the first
   * resume.
   */
  private Location location = LocationUtils.createNullLocation();
  private String lastMessage;
  /**
   * Null until onCreateView sets IDLE; setState reads the old value to pick the animation's start
   * color.
   */
  private State state;

  // widgets
  private TextView statusText;
  private ImageView bluetoothIcon;
  private ImageView networkIcon;
  private ImageView cloudIcon;
  private LinearLayout yourConnectedLayout;
  private ImageView yourConnectionIcon;
  private TextView yourConnectionText;

  private ScrollView troubleshootingScroll;
  private LinearLayout troubleshootingLayout;

  private TextView networkErrorText;
  private TextView inetErrorText;

  private CardView gpsNoPermissionCard;
  private CardView gpsOffCard;

  // drawables
  private Drawable cloudConnectedDrawable;
  private Drawable notCloudConnectedDrawable;
  private Drawable idleDrawable;
  private Drawable activeDrawable;
  private Drawable offDrawable;
  private Drawable unknownDrawable;

  // colors
  private int idleColor;
  private int activeColor;
  private int errorColor;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    activeColor = ResourcesCompat.getColor(getResources(), R.color.colorGreen, null);
    idleColor = ResourcesCompat.getColor(getResources(), R.color.colorIdle, null);
    errorColor = ResourcesCompat.getColor(getResources(), R.color.colorRed, null);

    // getDefaultAdapter returns null on hardware without Bluetooth, which is why the two Bluetooth
    // checks test for null first.
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    connectivityManager = (ConnectivityManager) getActivity()
      .getSystemService(Context.CONNECTIVITY_SERVICE);
    connectionHelper = NetworkMonitor.getInstance();
    bluetoothStateReceiver = new BluetoothStateReceiver();
    networkAvailabilityReceiver = new NetworkAvailabilityReceiver();
    providersChangedReceiver = new ProvidersChangedReceiver();

    liveStatusReceiver = new LiveStatusReceiver();

    preferences = new AppSettings();

    cloudConnectedDrawable = getActivity().getDrawable(R.drawable.you_are_cloud_connected);
    notCloudConnectedDrawable = getActivity().getDrawable(R.drawable.you_are_not_cloud_connected);
    idleDrawable = getActivity().getDrawable(R.drawable.ic_connection_on_idle);
    activeDrawable = getActivity().getDrawable(R.drawable.ic_connection_on_active);
    offDrawable = getActivity().getDrawable(R.drawable.ic_connection_off);
    unknownDrawable = getActivity().getDrawable(R.drawable.ic_connection_unknown);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_status, container, false);

    // Set before any card is touched, because showTroubleshootingCard reads the state to pick the
    // connected panel.
    state = State.IDLE;
    statusText = view.findViewById(R.id.tv_status);
    bluetoothIcon = view.findViewById(R.id.iv_bluetooth_connection);
    networkIcon = view.findViewById(R.id.iv_network_connection);
    cloudIcon = view.findViewById(R.id.iv_cloud_connection);
    yourConnectedLayout = view.findViewById(R.id.ll_your_connected);
    yourConnectedLayout.setVisibility(View.GONE);
    yourConnectionIcon = view.findViewById(R.id.iv_your_connection);

    troubleshootingScroll = view.findViewById(R.id.sv_troubleshooting);
    // All cards start hidden while the scroll stays visible; the first setCardVisible call then
    // recounts and settles which panel shows.
    troubleshootingScroll.setVisibility(View.VISIBLE);
    troubleshootingLayout = view.findViewById(R.id.ll_troubleshooting);
    for (int i = 0; i < troubleshootingLayout.getChildCount(); i++) {
      troubleshootingLayout.getChildAt(i).setVisibility(View.GONE);
    }

    yourConnectionText = view.findViewById(R.id.tv_your_connection);

    networkErrorText = view.findViewById(R.id.tv_network_error_details);
    inetErrorText = view.findViewById(R.id.tv_inet_error_details);

    gpsNoPermissionCard = view.findViewById(R.id.cv_gps_no_permission);
    gpsOffCard = view.findViewById(R.id.cv_gps_off);

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Each receiver registered in onResume is removed here. unregisterReceiver throws
    // IllegalArgumentException for a receiver that is not registered, so both lists must match.
    getActivity().unregisterReceiver(bluetoothStateReceiver);
    getActivity().unregisterReceiver(liveStatusReceiver);
    connectionHelper.unregister(getActivity(), networkAvailabilityReceiver);
    getActivity().unregisterReceiver(providersChangedReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();

    LOG.debug("onResume");

    // Read on every resume so a changed setting applies without recreating the fragment.
    coverageThreshold = preferences.getNotifDelay();
    boolean credsInvalid = preferences.isCredentialsInvalid();

    // Must run before the icon and card updates below, which read networkConnected.
    updateNetworkState();
    boolean bluetoothEnabled = isBluetoothEnabled();
    boolean bluetoothSupported = isBluetoothAdvertisingSupported();

    // The GPS cards are set first, while state is still the previous value; the later
    // setCardVisible calls recount the cards after setState and refresh the connected panel.
    checkLocationPermission("onResume");
    setCardVisible(R.id.cv_gps_no_coverage, false);
    // Enabled but unable to advertise gives DEVICE_NOT_SUPPORTED, enabled gives IDLE, otherwise
    // BT_OFF; a null adapter makes both checks false, so it ends at BT_OFF.
    State newState = bluetoothEnabled && !bluetoothSupported ?
      State.DEVICE_NOT_SUPPORTED : (bluetoothEnabled ? State.IDLE : State.BT_OFF);
    setState(newState);

    updateConnectionIcon(R.id.iv_bluetooth_connection,
      bluetoothEnabled && bluetoothSupported);
    updateConnectionIcon(R.id.iv_network_connection, networkConnected);
    // The cloud icon is passed network availability; with no error or message yet it keeps the
    // unknown drawable.
    updateConnectionIcon(R.id.iv_cloud_connection, networkConnected);

    setCardVisible(R.id.cv_invalid_credentials, credsInvalid);
    setCardVisible(R.id.cv_bluetooth_off, !bluetoothEnabled);
    setCardVisible(R.id.cv_bluetooth_not_supported, bluetoothEnabled && !bluetoothSupported);
    setCardVisible(R.id.cv_no_network, !networkConnected);

    // Clears any location from before the pause, so the no-coverage check treats location as
    // absent until a new broadcast arrives.
    setLocation(null);

    // The same receiver is registered with three filters; the single unregisterReceiver call in
    // onPause removes all of them.
    getActivity().registerReceiver(liveStatusReceiver,
      new IntentFilter(Instrument.actionNew));

    getActivity().registerReceiver(liveStatusReceiver,
      new IntentFilter(Instrument.actionLast));

    getActivity().registerReceiver(liveStatusReceiver,
      new IntentFilter(LiveService.LOCATION_ACTION));

    getActivity().registerReceiver(bluetoothStateReceiver,
      new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    connectionHelper.register(getActivity(), networkAvailabilityReceiver);

    getActivity().registerReceiver(providersChangedReceiver,
      new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  private boolean isBluetoothEnabled() {
    // False when the device has no adapter.
    return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
  }

  private boolean isBluetoothAdvertisingSupported() {
    // BLE multiple-advertisement support is what separates IDLE from DEVICE_NOT_SUPPORTED once
    // Bluetooth is on.
    return bluetoothAdapter != null && bluetoothAdapter.isMultipleAdvertisementSupported();
  }

  private void setLocation(final Location loc) {
    location = loc;
  }

  private void setLastMessage(final String line) {
    lastMessage = line;
  }

  private void setErrorType(final String error) {
    errorType = error;
  }

  private Location getLocation() {
    return location;
  }

  private String getLastMessage() {
    return lastMessage;
  }

  private String getErrorType() {
    return errorType;
  }

  private State getState() {
    return state;
  }

  /**
   * The start color is taken from the previous state, so state = s must stay the last step;
   * assigning it earlier would make start and end the same. ERROR and DEVICE_NOT_SUPPORTED both
   * start from and end on errorColor.
   */
  private void setState(State s) {
    // Example: MONITORING to IDLE fades from activeColor to idleColor over 500 ms; IDLE to BT_OFF
    // keeps idleColor at both ends, so no animation runs.
    final int startColor = state == State.MONITORING ? activeColor :
      (state == State.ERROR || state == State.DEVICE_NOT_SUPPORTED ? errorColor : idleColor);
    int endColor = idleColor;

    switch(s) {
      case IDLE:
        statusText.setText(R.string.status_idle);
        break;
      case BT_OFF:
        statusText.setText(R.string.status_bluetooth_off);
        break;
      case MONITORING:
        statusText.setText(R.string.status_monitoring);
        endColor = activeColor;
        break;
      case ERROR:
        statusText.setText(R.string.status_error);
        endColor = errorColor;
        break;
      case DEVICE_NOT_SUPPORTED:
        statusText.setText(R.string.status_device_not_supported);
        endColor = errorColor;
        break;
      // Keeping the start color makes the colors equal, so no animation runs for such a value.
      default:
        endColor = startColor;
        break;
    }

    // Equal colors skip the animator, so repeated calls with the same state do not flicker the
    // background.
    if (startColor != endColor) {
      ValueAnimator anim = ValueAnimator.ofArgb(startColor, endColor);
      anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
          statusText.setBackgroundColor((int) valueAnimator.getAnimatedValue());
        }
      });
      anim.setDuration(500);
      anim.start();
    }
    state = s;
  }

  private void checkLocationPermission(final String caller) {
    boolean permGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    LOG.info(caller + ": ACCESS_FINE_LOCATION=" + permGranted);

    // -1 stands for unknown: permission denied or setting missing. It matches neither mode test,
    // so with permission granted both GPS cards are hidden.
    int locMode = -1;
    if (permGranted) {
      try {
        locMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
      } catch (Settings.SettingNotFoundException ex) {
        LOG.error(caller + ": Unable to get LOCATION_MODE", ex);
      }
    }

    LOG.info(caller + ": LOCATION_MODE=" + locMode);
    // Exactly one of three outcomes applies: no permission, location off, or battery-saving mode;
    // the no-permission case also hides the other two cards.
    if (!permGranted) {
      setCardVisible(R.id.cv_gps_no_permission, true);
      setCardVisible(R.id.cv_gps_off, false);
      setCardVisible(R.id.cv_gps_battery_saving, false);
    } else {
      setCardVisible(R.id.cv_gps_no_permission, false);
      if (locMode == Settings.Secure.LOCATION_MODE_OFF) {
        setCardVisible(R.id.cv_gps_off, true);
        setCardVisible(R.id.cv_gps_battery_saving, false);
      } else if (locMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
        setCardVisible(R.id.cv_gps_off, false);
        setCardVisible(R.id.cv_gps_battery_saving, true);
      } else {
        setCardVisible(R.id.cv_gps_off, false);
        setCardVisible(R.id.cv_gps_battery_saving, false);
      }
    }
  }

  private void updateNetworkState() {
    if (connectivityManager == null) {
      LOG.error("connectivityManager is null");
      networkConnected = false;
    }

    final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
    LOG.info("NetworkInfo " + ni);

    // Any non-null active network info counts as connected; isConnected is only logged.
    networkConnected = false;
    if (ni == null) {
      return;
    }

    LOG.info("NetworkInfo isConnected=" + ni.isConnected());
    networkConnected = true;
  }

  private void updateConnectionIcon(final int id, boolean available) {
    State currState = getState();
    ImageView icon = null;
    Drawable drawable = null;
    // The state string is stored as the icon's tag and compared on the next call to skip redundant
    // redraws.
    String state = "draw_connection_unknown";

    if (id == R.id.iv_bluetooth_connection) {
      icon = bluetoothIcon;
      drawable = offDrawable;
      state = "draw_connection_no";

      if (available) {
        // With Bluetooth available, IDLE and BT_OFF get the idle drawable; every other state, for
        // example MONITORING or ERROR, gets the active one.
        drawable = currState == State.IDLE || currState == State.BT_OFF ?
          idleDrawable : activeDrawable;
        state = currState == State.IDLE || currState == State.BT_OFF ?
          "draw_connection_yes_idle" : "draw_connection_yes_active";
      }
    } else if (id == R.id.iv_network_connection) {
      icon = networkIcon;
      drawable = offDrawable;
      state = "draw_connection_no";
      if (available) {
        // An empty or null last message gives the idle drawable; any instrument serial gives the
        // active one.
        boolean hasMessage = TextUtils.isEmpty(getLastMessage());
        drawable = hasMessage ? idleDrawable : activeDrawable;
        state = hasMessage ? "draw_connection_yes_idle" : "draw_connection_yes_active";
      }
    } else if (id == R.id.iv_cloud_connection) {
      icon = cloudIcon;
      // Without network, or with network but no error and no message yet, the cloud icon keeps the
      // unknown drawable and tag.
      drawable = unknownDrawable;

      if (available) {
        // An error type wins over a last message, so a failed sync shows the off drawable even
        // while instruments report.
        if (!TextUtils.isEmpty(getErrorType())) {
          drawable = offDrawable;
          state = "draw_connection_no";
        } else if (!TextUtils.isEmpty(getLastMessage())) {
          drawable = activeDrawable;
          state = "draw_connection_yes_active";
        }
      }
    } else {
      return;
    }

    Object currStateObj = null;
    // Same tag as last time means the drawable is already shown; returning here avoids restarting
    // the change animation.
    if ((currStateObj = icon.getTag()) != null && state.compareTo((String) currStateObj) == 0) {
      return;
    }

    icon.setImageDrawable(drawable);
    icon.setTag(state);
    // The animation runs only on a real change of drawable state.
    Animation connectChangedAnim = AnimationUtils.loadAnimation(icon.getContext(), R.anim.connect_changed_animation);
    icon.startAnimation(connectChangedAnim);
  }

  private void showTroubleshootingCard(int id, boolean visible, final String text) {
    int count = 0;
    // The count is taken after this child's visibility may have been changed in the same pass, so
    // it reflects the new layout.
    for(int i = 0; i < troubleshootingLayout.getChildCount(); i++) {
      View v = troubleshootingLayout.getChildAt(i);
      if (v.getId() == id) {
        if (visible) {
         v.setVisibility(View.VISIBLE);
         if (id == R.id.cv_network_error) {
          networkErrorText.setText(TextUtils.isEmpty(text) ? "" : text);
         } else if (id == R.id.cv_inet_error) {
          inetErrorText.setText(TextUtils.isEmpty(text) ? "" : text);
         }
        } else {
         v.setVisibility(View.GONE);
        }
      }

      // Every visible child is counted, not only the one matched by id.
      if (v.getVisibility() == View.VISIBLE) {
        ++count;
      }
    }

    // With no visible cards, the troubleshooting scroll hides and the connected panel shows for
    // MONITORING or IDLE; BT_OFF, ERROR and DEVICE_NOT_SUPPORTED show neither.
    if (count == 0) {
      if (troubleshootingScroll.getVisibility() == View.VISIBLE) {
        troubleshootingScroll.setVisibility(View.GONE);
      }

      if (getState() == State.MONITORING) {
        yourConnectionIcon.setImageDrawable(cloudConnectedDrawable);
        yourConnectionText.setText(R.string.you_are_connected);

        if (yourConnectedLayout.getVisibility() == View.GONE) {
          yourConnectedLayout.setVisibility(View.VISIBLE);
        }
      } else if (getState() == State.IDLE) {
        yourConnectionIcon.setImageDrawable(notCloudConnectedDrawable);
        yourConnectionText.setText(R.string.you_are_not_connected);

        if (yourConnectedLayout.getVisibility() == View.GONE) {
          yourConnectedLayout.setVisibility(View.VISIBLE);
        }
      } else {
        if (yourConnectedLayout.getVisibility() == View.VISIBLE) {
          yourConnectedLayout.setVisibility(View.GONE);
        }
      }
    } else {
      // Any visible card hides the connected panel and brings the troubleshooting list back.
      if (yourConnectedLayout.getVisibility() == View.VISIBLE) {
        yourConnectedLayout.setVisibility(View.GONE);
      }

      if (troubleshootingScroll.getVisibility() == View.GONE) {
        troubleshootingScroll.setVisibility(View.VISIBLE);
      }
    }
  }

  private void setCardVisible(int id, boolean visible) {
    // Passes empty text; only the network-error and inet-error cards use the text, so those two
    // need showTroubleshootingCard when details exist.
    showTroubleshootingCard(id, visible, "");
  }

  /**
   * Handles broadcasts from the instrument and live service: updates the shared fields and state,
   * refreshes the three icons, then re-evaluates the GPS cards.
   */
  private class LiveStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final boolean bluetoothEnabled = isBluetoothEnabled();

      // A new instrument only records its serial; without network the state becomes ERROR,
      // otherwise it is left as is.
      if (TextUtils.equals(intent.getAction(), Instrument.actionNew)) {
        setLastMessage(intent.getStringExtra(Instrument.extraSn));

        if (!networkConnected) {
          setState(State.ERROR);
        }
      } else if (TextUtils.equals(intent.getAction(), Instrument.actionLast)) {
        setLastMessage(intent.getStringExtra(Instrument.extraSn));

        // The presence of the error extra, not its value, selects the error branch.
        final Boolean hasError = intent.hasExtra(LiveService.ERROR_EXTRA);
        LOG.info("ACTION_LAST " + getLastMessage() + ", hasError=" + hasError);

        if (!hasError) {
          setErrorType(null);

          // clear cards and reset status
          if (TextUtils.isEmpty(getLastMessage())) {
            // An empty serial means no instrument is reporting, so the status falls back to IDLE
            // or BT_OFF; with a serial it becomes MONITORING, or ERROR when there is no network.
            setState(bluetoothEnabled ? State.IDLE : State.BT_OFF);
            setCardVisible(R.id.cv_gps_no_coverage, false);
          } else {
            setState(!bluetoothEnabled ? State.BT_OFF : networkConnected ? State.MONITORING : State.ERROR);
          }
          setCardVisible(R.id.cv_invalid_credentials, false);
          setCardVisible(R.id.cv_network_error, false);
          setCardVisible(R.id.cv_inet_error, false);
        } else {
          // The state is set to ERROR before errorType is stored; the icon refresh after the
          // dispatch reads both.
          setState(State.ERROR);
          setErrorType(intent.getStringExtra(LiveService.ERROR_EXTRA));

          final String errorAction = intent.getStringExtra(LiveService.ERROR_DESCRIPTION_EXTRA);
          final String errorMessage = intent.getStringExtra(LiveService.ERROR_STRING_EXTRA);
          boolean potentialNetworkError = intent.getBooleanExtra(LiveService.ERROR_IS_EXCEPTION_EXTRA,
            false);
          // An exception flag takes priority over the error type and shows the network-error card
          // with the description as its text.
          if (potentialNetworkError) {
            showTroubleshootingCard(R.id.cv_network_error, true, errorAction);
          } else if (TextUtils.equals(getErrorType(),
            AuthenticationError.class.getSimpleName())) {
            // Only this exact description shows the invalid-credentials card; other authentication
            // errors show the inet-error card with the message.
            if (TextUtils.equals(errorAction, "invalid_resource_owner_credential")) {
              setCardVisible(R.id.cv_invalid_credentials, true);
              setCardVisible(R.id.cv_network_error, false);
              setCardVisible(R.id.cv_inet_error, false);
            } else {
              setCardVisible(R.id.cv_invalid_credentials, false);
              setCardVisible(R.id.cv_network_error, false);
              showTroubleshootingCard(R.id.cv_inet_error, true, errorMessage);
            }
          } else if (TextUtils.equals(getErrorType(),
            ApiError.class.getSimpleName())) {
            setCardVisible(R.id.cv_invalid_credentials, false);
            setCardVisible(R.id.cv_network_error, false);
            showTroubleshootingCard(R.id.cv_inet_error, true, errorMessage);
          } else {
            LOG.error(Instrument.actionLast + " - UNEXPECTED ERROR - " + errorMessage);
          }
        }
      } else if (TextUtils.equals(intent.getAction(), LiveService.LOCATION_ACTION)) {
        setLocation(intent.getParcelableExtra(LiveService.LOCATION_EXTRA));
        LOG.info("ACTION_LOCATION " + getLocation());
      } else {
        // Returning here skips the icon and GPS refresh for unknown actions.
        LOG.warn("Unexpected action: " + intent.getAction());
        return;
      }

      // The icons are refreshed after every handled action, using the Bluetooth state read at the
      // start of onReceive.
      updateConnectionIcon(R.id.iv_bluetooth_connection, bluetoothEnabled);
      updateConnectionIcon(R.id.iv_network_connection, networkConnected);
      updateConnectionIcon(R.id.iv_cloud_connection, networkConnected);

      //
      // if no connection is available, nothing of the below has relevance
      //
      if (getState() != State.IDLE && getState() != State.BT_OFF) {
        // A null-location object shows the no-coverage card unless the permission or location-off
        // card already explains the missing location.
        if (LocationUtils.isNullLocation(getLocation())) {
          boolean show = gpsNoPermissionCard.getVisibility() == View.GONE &&
            gpsOffCard.getVisibility() == View.GONE;
          setCardVisible(R.id.cv_gps_no_coverage, show);
        } else {
          // if location is not available due to lack of satellite coverage,
          // warn user
          boolean show = (LocationUtils.getElapsedRealtimeMillis(getLocation()) > TimeUnit.SECONDS.toMillis(coverageThreshold)) &&
                    gpsNoPermissionCard.getVisibility() == View.GONE &&
                    gpsOffCard.getVisibility() == View.GONE;

          // Example: with the default threshold of 180, a location older than 180000 ms shows the
          // card, again only if neither GPS card is visible.
          setCardVisible(R.id.cv_gps_no_coverage, show);
        }
      } else {
        setCardVisible(R.id.cv_gps_no_coverage, false);
      }

      // Runs after the no-coverage decision, which therefore read the GPS card visibilities left
      // by the previous check.
      checkLocationPermission("onReceive");
    }
  }

  /**
   * Reacts only to final ON and OFF transitions; intermediate states and the ERROR default from a
   * missing extra fall through the switch.
   */
  private class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
          BluetoothAdapter.ERROR);

        switch(state) {
          case BluetoothAdapter.STATE_ON:
            // Bluetooth on without advertising support is treated like an error state and shows
            // the not-supported card.
            if (!isBluetoothAdvertisingSupported()) {
              updateConnectionIcon(R.id.iv_bluetooth_connection, false);
              setCardVisible(R.id.cv_bluetooth_off, false);
              setCardVisible(R.id.cv_bluetooth_not_supported, true);
              setState(State.DEVICE_NOT_SUPPORTED);
            } else {
              // The icon is updated before setState, so it uses the previous state; coming from
              // BT_OFF that gives the idle drawable. After the cards are updated, the live service
              // is pinged through the hosting MainActivity.
              updateConnectionIcon(R.id.iv_bluetooth_connection, true);
              setState(State.IDLE);
              setCardVisible(R.id.cv_bluetooth_off, false);
              setCardVisible(R.id.cv_bluetooth_not_supported, false);

              ((MainActivity) getActivity()).pingLiveService();
            }
            break;
          // Turning off hides the not-supported card, since that card only applies while Bluetooth
          // is on.
          case BluetoothAdapter.STATE_OFF:
            updateConnectionIcon(R.id.iv_bluetooth_connection, false);
            setState(State.BT_OFF);
            setCardVisible(R.id.cv_bluetooth_off, true);
            setCardVisible(R.id.cv_bluetooth_not_supported, false);
            break;
        }
      }
    }
  }

  /**
   * Location provider changes can grant or revoke usable location, so the GPS cards are
   * recomputed.
   */
  private class ProvidersChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }

      checkLocationPermission("ProvidersChangedReceiver");
    }
  }

  private class NetworkAvailabilityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The extra is only logged; the actual connectivity comes from updateNetworkState below.
      boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

      LOG.error("NetworkAvailabilityReceiver: " + !noConnectivity);

      // After refreshing the network and cloud icons and the no-network card, the live service is
      // pinged through the hosting MainActivity.
      updateNetworkState();
      updateConnectionIcon(R.id.iv_network_connection, networkConnected);
      updateConnectionIcon(R.id.iv_cloud_connection, networkConnected);
      setCardVisible(R.id.cv_no_network, !networkConnected);

      ((MainActivity) getActivity()).pingLiveService();
    }
  }
}

/*
 * Shows the stored instrument records as a list of rows, each keyed by a row id. On resume, a
 * LoadRowsTask fetches every id from InstrumentStore off the UI thread and hands the list to
 * InstrumentAdapter, which looks up each Instrument when its row is bound. While the fragment is
 * resumed, one broadcast receiver inserts newly announced ids at the top or re-binds updated ones.
 * On pause, the first visible position and its row id are saved in MainActivity and read back on
 * resume, so the list can return to the same record even if rows have moved.
 */
package com.zalsavia.inetnowsync;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsavia.inetnowsync.inet.GpsPosition;
import com.zalsavia.inetnowsync.inet.Instrument;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFragment extends Fragment {
    private static final Logger logger = LoggerFactory.getLogger("com.zalsavia.inetnowsync.ActivityFragment");
    /**
     * Both row binding and the map label use these. dateFormat always uses US month names, such as
     * "Mar 07", while timeFormat follows the device locale's short time style.
     */
    private static final DateFormat
            dateFormat = new SimpleDateFormat("MMM dd", Locale.US),
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    private RecyclerView recyclerView;
    /**
     * Created once in onCreate and reused on every resume and pause cycle.
     */
    private BroadcastReceiver rowReceiver = null;

    /**
     * Builds the "who" text for a row: the user alone, the site alone, or both joined; for
     * example, user "ops" and site "north" give "ops @ north". Returns an empty string for a null
     * instrument or when both fields are empty, and callers treat that as nothing to show.
     */
    private String describeInstrument(Instrument i) {
        if (i != null && !(TextUtils.isEmpty(i.getUser()) && TextUtils.isEmpty(i.getSite()))) {
            if (!TextUtils.isEmpty(i.getUser()) && TextUtils.isEmpty(i.getSite()))
                return i.getUser();
            else if (TextUtils.isEmpty(i.getUser()) && !TextUtils.isEmpty(i.getSite()))
                return i.getSite();
            else
                return i.getUser() + " @ " + i.getSite();
        } else return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One receiver serves both actions. It is registered in onResume and unregistered in onPause.
        rowReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(), Instrument.actionNew)) {
                    long rowId = intent.getLongExtra(Instrument.extraId, 0);
                    // A missing extra yields 0, which is treated as no row id and ignored.
                    if (rowId == 0)
                        return;
                    // add a row to the view for this new row id
                    InstrumentAdapter adapter = (InstrumentAdapter) recyclerView.getAdapter();
                    adapter.addRowId(rowId); // notifies dataset change for this insertion
                    // if we were showing the first item, scroll to show the new first item
                    // as well.
                    int pos = getFirstVisiblePosition().first;
                    if (pos == 0)
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.smoothScrollToPosition(0);
                            }
                        });
                } else if (TextUtils.equals(intent.getAction(), Instrument.actionUpdated)) {
                    long rowId = intent.getLongExtra(Instrument.extraId, 0);
                    if (rowId == 0)
                        return;
                    InstrumentAdapter adapter = (InstrumentAdapter) recyclerView.getAdapter();
                    // removeRowId keeps the id in the list and only re-binds its row, so the
                    // record is re-read from InstrumentStore; an id not in the list is ignored.
                    adapter.removeRowId(rowId);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_activity, container, false);
        recyclerView = root.findViewById(R.id.activityRecyclerView);
        recyclerView.setHasFixedSize(true);
        InstrumentAdapter adapter = new InstrumentAdapter();
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        return root;
    }

    /**
     * This is so that we can potentially tell the RecyclerView to scroll to this item after reloading.
     *
     * @return pair.first is the position or -1 if not found, pair.second is the item's rowid or 0L.
     */
    Pair<Integer, Long> getFirstVisiblePosition() {
        if (recyclerView != null) {
            int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            if (position != -1) {
                InstrumentAdapter adapter = (InstrumentAdapter) recyclerView.getAdapter();
                // getRowId returns 0L for a position outside the current list, so the pair can be
                // (position, 0L).
                Long rowId = adapter.getRowId(position);
                return new Pair<>(position, rowId);
            }
        }
        return new Pair<>(-1, 0L);
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.debug("onPause");
        // The saved pair outlives this fragment's views; onResume reads it back to restore the
        // scroll position.
        if (getActivity() != null)
            ((MainActivity) getActivity()).setFirstVisibleTab(getFirstVisiblePosition());
        try {
            // unregisterReceiver throws if the receiver is not registered; that case is caught and
            // only logged.
            getActivity().unregisterReceiver(rowReceiver);
        } catch (Exception ex) {
            logger.debug("Warning: can't unregister broadcastReceiver - " + ex.getMessage());
        }
        if (loadTask != null) {
            // cancel(false) lets doInBackground finish, but AsyncTask then skips onPostExecute, so
            // a late result is not applied to a paused list.
            loadTask.cancel(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume");
        MainActivity mainActivity = (MainActivity) getActivity();
        // Passes the pair saved by the last onPause to the task, which maps it onto the freshly
        // loaded id list.
        Pair<Integer, Long> firstVisible = mainActivity.getFirstVisibleTab();
        loadTask = new LoadRowsTask(firstVisible.first, firstVisible.second);
        // A new task is created on every resume because an AsyncTask instance can be executed only
        // once.
        loadTask.execute();
        // The same receiver is registered with two filters. The single unregisterReceiver call in
        // onPause removes both.
        getActivity().registerReceiver(rowReceiver, new IntentFilter(Instrument.actionNew));
        getActivity().registerReceiver(rowReceiver, new IntentFilter(Instrument.actionUpdated));
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.debug("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.debug("onStop");
    }

    /**
     * Replaced on each onResume and cancelled on each onPause.
     */
    private LoadRowsTask loadTask;

    /**
     * Loads the full id list on a worker thread, then swaps it into the adapter and scrolls on the
     * UI thread. position is written in doInBackground and read in onPostExecute, which AsyncTask
     * runs afterwards.
     */
    private class LoadRowsTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<Long> rowIds;
        private Pair<Integer, Long> initialPair;
        int position = -1;

        LoadRowsTask(Integer position, Long rowId) {
            this.initialPair = new Pair<>(position, rowId);
        }

        @Override
        protected final Void doInBackground(Void... params) {
            logger.debug("doInBackground");
            rowIds = InstrumentStore.getInstrumentIds();
            // Restore rules: a saved -1 keeps position at -1, and a saved 0 always returns to the
            // top so new rows stay visible. Any other value is replaced by the saved row id's new
            // index; for example, a saved (5, 42) with id 42 now at index 7 scrolls to 7, and an
            // id that is gone gives -1.
            if (initialPair.first != -1) {
                if (initialPair.first == 0)
                    position = 0;
                else // is the item still there?
                    position = rowIds.indexOf(initialPair.second);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void val) {
            logger.debug("onPostExecute");
            // Attach a clean list
            InstrumentAdapter adapter = (InstrumentAdapter) recyclerView.getAdapter();
            // The adapter stores this list by reference, and later addRowId calls insert into it.
            adapter.setRowIds(rowIds);
            recyclerView.getLayoutManager().scrollToPosition(position);
        }
    }

    /**
     * Holds the views of one row. Holders are reused across rows, so the adapter sets every icon's
     * visibility on each bind.
     */
    private class InstrumentViewHolder extends RecyclerView.ViewHolder {
        private TextView serialNumberText;
        private TextView dateText;
        private TextView timeText;
        private TextView personalText;
        private TextView resultTypeText;
        private ImageView
                noAlarmIcon,
                unknownAlarmIcon,
                sensorAlarmIcon,
                lowBatteryIcon,
                manDownIcon,
                panicIcon,
                pumpFaultIcon,
                shutdownIcon,
                chargingIcon,
                ivLocation,
                cloudStatusIcon;

        private InstrumentViewHolder(View v) {
            super(v);
            serialNumberText = v.findViewById(R.id.tv_sn);
            dateText = v.findViewById(R.id.tv_date);
            timeText = v.findViewById(R.id.tv_time);
            personalText = v.findViewById(R.id.tv_personal);
            // display result type only in DEV (for test/troubleshooting)
            resultTypeText = v.findViewById(R.id.tv_result_type);
            if (App.getEnvironment() != App.Environment.DEV)
                resultTypeText.setVisibility(View.GONE);
            sensorAlarmIcon = v.findViewById(R.id.iv_alarm_sensor);
            lowBatteryIcon = v.findViewById(R.id.iv_alarm_low_battery);
            manDownIcon = v.findViewById(R.id.iv_alarm_man_down);
            panicIcon = v.findViewById(R.id.iv_alarm_panic);
            pumpFaultIcon = v.findViewById(R.id.iv_alarm_pump_fault);
            shutdownIcon = v.findViewById(R.id.iv_alarm_shutdown);
            unknownAlarmIcon = v.findViewById(R.id.iv_alarm_unknown);
            noAlarmIcon = v.findViewById(R.id.iv_alarm_none);
            chargingIcon = v.findViewById(R.id.iv_alarm_charging);
            cloudStatusIcon = v.findViewById(R.id.tv_cloud_status);
            ivLocation = v.findViewById(R.id.tv_location);
            Drawable d = ActivityFragment.this.getContext().getDrawable(R.drawable.ic_place);
            // make the place icon touchable, show a ripple
            ivLocation.setImageDrawable(new RippleDrawable(
                    ColorStateList.valueOf(ContextCompat.getColor(App.getContext(), R.color.colorPrimary)),
                    d,
                    null
            ));

            ivLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row id is looked up at click time rather than captured at bind, so the
                    // click follows whichever record the recycled holder now shows.
                    // getAdapterPosition can return -1, which getRowId turns into 0L, so no store
                    // lookup happens and only a warning is logged.
                    int pos = getAdapterPosition();
                    InstrumentAdapter adapter = (InstrumentAdapter) recyclerView.getAdapter();
                    long rowId = adapter.getRowId(pos);
                    Instrument instrument = rowId > 0 ? InstrumentStore.getInstrument(rowId) : null;
                    if (instrument == null)
                        logger.warn(String.format(Locale.US, "ivLocation.onClick(pos=%d): rowId=%d, %s",
                                pos, rowId, "NULL"));
                    else {
                        String dateTimeStr = (dateFormat.format(instrument.getTime()) + " " + timeFormat.format(instrument.getTime()));
                        GpsPosition position = instrument.getDevicePosition();
                        logger.debug((String.format(Locale.US, "ivLocation.onClick(pos=%d), rowId=%d, ", pos, rowId)) + instrument.getSn() + ", " + dateTimeStr + ", " + position);
                        // The record is re-read at click time, so its position is checked again;
                        // without one, the click does nothing.
                        if (position == null) {
                            return;
                        }

                        // For example, serial "A1", who "ops @ north" and a time give "A1 (ops @
                        // north) on Mar 07 9:15 AM".
                        String label = instrument.getSn();
                        String who = describeInstrument(instrument);
                        if (!TextUtils.isEmpty(who))
                            label += " (" + who.trim() + ")";
                        label += " on " + dateTimeStr;
                        // The geo URI centres at 0,0 and puts the point and label in the q
                        // parameter. %f writes six decimals, so a latitude of 12.5 becomes
                        // "12.500000".
                        Uri mapUri = Uri.parse(String.format(Locale.US,
                                "geo:0,0?q=%f,%f(%s)",
                                position.getLatitude(),
                                position.getLongitude(),
                                label));
                        Intent mapView = new Intent(Intent.ACTION_VIEW, mapUri);
                        // Restricted to the Google Maps package, so other map apps are not
                        // offered. resolveActivity returns null when nothing in that package
                        // handles the intent, and the user gets a toast instead.
                        mapView.setPackage("com.google.android.apps.maps");
                        // No maps installed:
                        if (mapView.resolveActivity(ActivityFragment.this.getContext().getPackageManager()) == null) {
                            Toast.makeText(ActivityFragment.this.getContext(), R.string.google_maps_not_installed, Toast.LENGTH_SHORT).show();
                        } else
                            ActivityFragment.this.startActivity(mapView);
                    }
                }
            });
        }
    }

    /**
     * Maps list positions to row ids and reads each Instrument from InstrumentStore at bind time
     * instead of caching records. lock guards the id list in setRowIds, addRowId, removeRowId and
     * getRowId.
     */
    private class InstrumentAdapter extends RecyclerView.Adapter<InstrumentViewHolder> {
        private ArrayList<Long> rowIds;
        private final Object lock;

        /**
         * Loaded once per adapter and shared by all rows.
         */
        private Drawable
                logoIcon = App.getContext().getDrawable(R.drawable.ic_cloud_upload),
                cloudErrorIcon = App.getContext().getDrawable(R.drawable.ic_cloud_error),
                cloudSyncIcon = App.getContext().getDrawable(R.drawable.ic_cloud_sync),
                cloudRejectedIcon = App.getContext().getDrawable(R.drawable.ic_cloud_rejected);

        InstrumentAdapter() {
            lock = new Object();
            rowIds = new ArrayList<>();
        }

        /**
         * Status bits map to icons: 0x1 sensor, 0x2 panic, 0x4 shutdown, 0x8 man down, 0x10 pump
         * fault, 0x20 low battery, 0x80 charging. For example, status 0x21 shows the sensor and
         * low-battery icons and hides the no-alarm icon.
         */
        private void updateAlarmIcons(InstrumentViewHolder holder, Instrument inst) {
            boolean hasAlarmSensor = false,
                    hasLowBattery = false,
                    hasPanic = false,
                    hasManDown = false,
                    hasShutdown = false,
                    hasPumpFault = false,
                    hasCharging = false;
            int alarm = 0;
            // With a non-empty device id, alarm stays 0, so every flag icon and the no-alarm icon
            // are hidden and only the unknown icon shows.
            if(TextUtils.isEmpty(inst.getDeviceId())) {
                // It is possible that IS status will be valid for non-IS device -
                // in that case, such IS status would be just a garbage -
                // we do not want them to be displayed
                alarm = inst.getStatus();
            }
            hasAlarmSensor = (alarm & 0x1) != 0x0;
            hasLowBattery = (alarm & 0x20) != 0x0;
            hasManDown = (alarm & 0x8) != 0x0;
            hasPanic = (alarm & 0x2) != 0x0;
            hasPumpFault = (alarm & 0x10) != 0x0;
            hasShutdown = (alarm & 0x4) != 0x0;
            hasCharging = (alarm & 0x80) != 0x0;
            holder.sensorAlarmIcon.setVisibility(hasAlarmSensor ? View.VISIBLE : View.GONE);
            holder.lowBatteryIcon.setVisibility(hasLowBattery ? View.VISIBLE : View.GONE);
            holder.manDownIcon.setVisibility(hasManDown ? View.VISIBLE : View.GONE);
            holder.panicIcon.setVisibility(hasPanic ? View.VISIBLE : View.GONE);
            holder.pumpFaultIcon.setVisibility(hasPumpFault ? View.VISIBLE : View.GONE);
            holder.shutdownIcon.setVisibility(hasShutdown ? View.VISIBLE : View.GONE);
            holder.chargingIcon.setVisibility(hasCharging ? View.VISIBLE : View.GONE);
            // Were there no alarms? Put no-alarm icon
            boolean hasNoAlarm = !hasAlarmSensor && !hasLowBattery && !hasManDown && !hasPanic && !hasCharging &&
                    !hasPumpFault && !hasShutdown;
            holder.noAlarmIcon.setVisibility(hasNoAlarm && TextUtils.isEmpty(inst.getDeviceId()) ? View.VISIBLE : View.GONE);
            // Unknown data alarm preset only for non-IS devices
            holder.unknownAlarmIcon.setVisibility(TextUtils.isEmpty(inst.getDeviceId()) ? View.GONE : View.VISIBLE);
        }

        /**
         * Used when the record is missing. It clears every flag icon and shows the unknown icon,
         * the same icons a row with a device id displays.
         */
        private void hideAlarmIcons(InstrumentViewHolder holder) {
            holder.sensorAlarmIcon.setVisibility(View.GONE);
            holder.lowBatteryIcon.setVisibility(View.GONE);
            holder.manDownIcon.setVisibility(View.GONE);
            holder.panicIcon.setVisibility(View.GONE);
            holder.pumpFaultIcon.setVisibility(View.GONE);
            holder.shutdownIcon.setVisibility(View.GONE);
            holder.chargingIcon.setVisibility(View.GONE);
            holder.noAlarmIcon.setVisibility(View.GONE);
            holder.unknownAlarmIcon.setVisibility(View.VISIBLE);
        }

        private void bindCloudStatus(InstrumentViewHolder holder, Instrument inst) {
            // display result type only in DEV (for test/troubleshooting)
            if (App.getEnvironment() == App.Environment.DEV)
                holder.resultTypeText.setText("rowid " + inst.getId() + " - " +
                        inst.getUploadResultType() + " (" + inst.getUploadResultCode() + ") " + inst.getUploadResultDescription());

            // levelMedium hides the icon and levelNone shows the upload icon. levelLow shows the
            // sync icon, and levelHigh, levelCritical or any other value shows the error icon.
            if(inst.getUploadStatus() == Instrument.levelMedium) {
                holder.cloudStatusIcon.setVisibility(View.GONE);
            } else {
                holder.cloudStatusIcon.setVisibility(View.VISIBLE);
                if(inst.getUploadStatus() == Instrument.levelNone) {
                    holder.cloudStatusIcon.setImageDrawable(logoIcon);
                } else if(inst.getUploadStatus() == Instrument.levelLow) {
                    holder.cloudStatusIcon.setImageDrawable(cloudSyncIcon);
                } else if(inst.getUploadStatus() == Instrument.levelHigh) {
                    holder.cloudStatusIcon.setImageDrawable(cloudErrorIcon);
                } else if(inst.getUploadStatus() == Instrument.levelCritical) {
                    holder.cloudStatusIcon.setImageDrawable(cloudErrorIcon);
                } else { // unknown
                    holder.cloudStatusIcon.setImageDrawable(cloudErrorIcon);
                }
            }
        }

        private void setRowIds(ArrayList<Long> instrumentList) {
            // Attach a clean list
            synchronized (lock) {
                // The reference is kept without copying, so later inserts change the caller's
                // list.
                rowIds = instrumentList;
                notifyDataSetChanged();
            }
        }

        private Long getRowId(Integer pos) {
            // -1 is the no-position value of findFirstVisibleItemPosition and getAdapterPosition
            // and is mapped to 0L, which callers treat as no row. Out-of-range positions are
            // caught, logged and also return 0L.
            if (pos == -1) return 0L;
            synchronized (lock) {
                try {
                    return rowIds.get(pos);
                } catch (Exception ex) {
                    logger.error("getInstrumentRowId", ex);
                    logger.error("getInstrumentRowId - pos=" + pos);
                    return 0L;
                }
            }
        }

        void removeRowId(Long rowId) {
            synchronized (lock) {
                int pos = rowIds.indexOf(rowId);
                if (pos != -1)
                    notifyItemChanged(pos);
            }
        }

        @Override
        public int getItemCount() {
            return rowIds.size();
        }

        synchronized void addRowId(Long rowId) {
            synchronized (lock) {
                // New ids go to index 0, so the top row is the latest announced record;
                // notifyItemInserted animates just that row.
                rowIds.add(0, rowId);
                notifyItemInserted(0);
            }
        }

        @Override
        public void onBindViewHolder(InstrumentViewHolder holder, int position) {
            // The list is read here and in getItemCount without the lock. Binding, the receiver
            // and onPostExecute all run on the UI thread.
            Long rowId = rowIds.get(position);
            Instrument instrument = InstrumentStore.getInstrument(rowId);
            if (instrument != null) {
                holder.serialNumberText.setText(instrument.getSn());
                holder.dateText.setText(dateFormat.format(instrument.getTime()));
                holder.timeText.setText(timeFormat.format(instrument.getTime()));
                holder.personalText.setText(describeInstrument(instrument));
                holder.ivLocation.setVisibility(instrument.getDevicePosition() == null ? View.GONE : View.VISIBLE);
                // Item may be recycled, so the cloud status icon is always set explicitly.
                bindCloudStatus(holder, instrument);
                updateAlarmIcons(holder, instrument);
            } else {
                // A row whose record is missing shows "??? " and its id, for example "??? 42". It
                // also clears every other field, so a recycled holder keeps nothing from its
                // previous row.
                holder.serialNumberText.setText(String.format(Locale.US, "??? %d", rowId));
                holder.dateText.setText("");
                holder.timeText.setText("");
                holder.personalText.setText("");
                holder.ivLocation.setVisibility(View.GONE);
                holder.cloudStatusIcon.setVisibility(View.GONE);
                hideAlarmIcons(holder);
            }
        }

        @Override
        public InstrumentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View pane = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.instrument_row, viewGroup, false);
            return new InstrumentViewHolder(pane);
        }
    }
}

/*
 * Keeps instrument readings in one SQLite table, INSTRUMENT, through static methods that forward
 * to a single helper held in a static field. initialize must run first: it creates the helper and
 * opens the database once so that onCreate or onUpgrade run, then closes it; every other static
 * method dereferences helper and throws a NullPointerException before that. saveInstrument writes
 * a row with UPLOAD_STATUS set to Instrument.levelNone, and updateUpload records an upload outcome
 * for it. getPendingUploadIds lists rows while their status is Instrument.levelLow, and
 * deleteInstrumentsByAge removes old rows in any other status. Each row maps to an Instrument
 * column by column, with up to seven numbered sensor column groups.
 */
package com.zalsavia.inetnowsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.zalsavia.inetnowsync.inet.GpsPosition;
import com.zalsavia.inetnowsync.inet.Instrument;
import com.zalsavia.inetnowsync.inet.Sensor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local SQLite store of instrument readings and their upload state.
 */
@SuppressWarnings({"unused"})
class InstrumentStore {
    private static Logger                   log             = LoggerFactory.getLogger(InstrumentStore.class);
    // Shared by every static method; created by initialize, and after close the next
    // getReadableDatabase or getWritableDatabase call on it opens the file again.
    private static InstrumentDbHelper       helper;
    // Schema version handed to SQLiteOpenHelper; raising it makes onUpgrade run on existing
    // databases, with steps chosen by their old version.
    private static int                      version         = 3;
    // Caps the sensor groups written and read; onCreate defines exactly seven groups by hand, so
    // this must not exceed the columns that exist.
    private static int                      maxSensors      = 7;

    private InstrumentStore() {}

    // Does nothing when initialize has not run; a later query through the same helper opens the
    // database again.
    static void closeDatabase() {
        log.debug("close");
        if (helper != null)
            helper.close();
    }

    // Returns the number of rows removed, or -1 when the delete threw.
    static int deleteInstrumentsByAge(Date date) {
        return helper.deleteByAge(date);
    }

    // Ids of all rows, newest DEVICE_TIME first; a failed query gives the ids read so far,
    // possibly none.
    static ArrayList<Long> getInstrumentIds() {
        return helper.queryInstrumentIds();
    }

    // Returns null when no row has that id or reading it threw.
    static Instrument getInstrument(long id) {
        return helper.queryInstrument(id);
    }

    // Ids of rows whose UPLOAD_STATUS equals Instrument.levelLow, oldest DEVICE_TIME first.
    static List<Long> getPendingUploadIds() {
        return helper.queryPendingUploadIds();
    }

    static void initialize() {
        log.debug("init");
        if (helper == null)
            helper = new InstrumentDbHelper();
        // Opening for writing here makes onConfigure and then onCreate or onUpgrade run now, not
        // on the first real query; the connection is closed again straight away.
        helper.getWritableDatabase();
        helper.close();
    }

    static void saveInstrument(Instrument instrument) {
        // The row id returned by the insert is stored on the instrument, so a failed insert leaves
        // it at -1.
        instrument.setId(helper.insertInstrument(instrument));
    }

    // Stamps the instrument with the current local time and writes the upload outcome to the row
    // whose _ID equals instrument.getId().
    static void updateUpload(Instrument instrument,
                             int uploadStatus,
                             String uploadResultType,
                             String uploadResultCode,
                             String uploadResultDescription) {
        helper.updateUpload(instrument,
                uploadStatus,
                uploadResultType,
                uploadResultCode,
                uploadResultDescription);
    }

    // Owns the database file at schema version version; all SQL and row mapping live here, and its
    // methods reach the database through the outer helper field, which holds this same instance
    // once initialize has run.
    private static class InstrumentDbHelper extends SQLiteOpenHelper{

        /**
         * Logs a failed statement instead of rethrowing it, so one failed upgrade step does not
         * stop the steps after it or the open.
         */
        private void executeSqlLogged(SQLiteDatabase db, String sql) {
            log.debug(sql);
            try {
                db.execSQL(sql);
            } catch (Exception ex) {
                log.error(sql);
                log.error("onUpgrade failure.", ex);
            }
        }
        /**
         * Deletes rows whose DEVICE_TIME in milliseconds is before age, keeping rows whose
         * UPLOAD_STATUS is levelNone or levelLow. With age at 1,000,000 ms, a row at 999,999 in
         * another status is deleted, while a row at 1,000,000 is kept because the comparison is
         * strict.
         */
        private int deleteByAge(Date age) {
            log.info(String.format(Locale.US,
                    "deleteInstrumentsByAge: %d (%s)",
                    age.getTime(),
                    age));
            SQLiteDatabase db = helper.getWritableDatabase();
            // -1 marks failure: it stays -1 when delete throws, and then the count is not logged.
            int numDeleted = -1;
            try {
                // A non-exclusive transaction lets readers go on under write-ahead logging while
                // this writes.
                db.beginTransactionNonExclusive();
                // records that still await upload are kept
                numDeleted = db.delete("INSTRUMENT",
                        String.format(Locale.US,
                                "%s < %d AND %s NOT IN ( %d , %d )",
                                "DEVICE_TIME",
                                age.getTime(),
                                "UPLOAD_STATUS",
                                Instrument.levelNone,
                                Instrument.levelLow),
                        null);
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                log.error("deleteInstrumentsByAge unable to delete", ex);
            } finally {
                // Commits only if setTransactionSuccessful was reached; otherwise the delete is
                // rolled back.
                db.endTransaction();
            }
            if (numDeleted != -1) {
                log.info(String.format(Locale.US,
                        "deleteInstrumentsByAge deleted %d records.",
                        numDeleted));
            }
            return numDeleted;
        }

        private ArrayList<Long> queryInstrumentIds() {
            SQLiteDatabase db = helper.getReadableDatabase();
            ArrayList<Long> instrumentIds = new ArrayList<>();
            Cursor cursor = null;
            try {
                String sql = "SELECT " +
                        "_ID" +
                        " FROM " +
                        "INSTRUMENT" +
                        " ORDER BY " +
                        "DEVICE_TIME" +
                        " DESC";
                cursor = db.rawQuery(sql, null);
                // Column indexes are looked up once per cursor, so each row reads by name through
                // a map.
                CursorRowReader cursorRowReader = new CursorRowReader(cursor);
                while (cursor.moveToNext()) {
                    instrumentIds.add(cursorRowReader.getLong("_ID"));
                }
            } catch (Exception ex) {
                log.error("Unable to query", ex);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return instrumentIds;
        }

        /**
         * _ID is the primary key, so at most one row matches; the loop returns on the first row
         * and finally still closes the cursor.
         */
        private Instrument queryInstrument(long id) {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = null;
            try {
                String sql = "SELECT * FROM " +
                        "INSTRUMENT" +
                        " WHERE " +
                        "_ID" +
                        " = " + id;
                cursor = db.rawQuery(sql, null);
                CursorRowReader cursorRowReader = new CursorRowReader(cursor);
                while (cursor.moveToNext()) {
                    return readInstrument(cursorRowReader);
                }
            } catch (Exception ex) {
                log.error("Unable to query ID " + id, ex);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // Reached when no row matched or reading the row threw.
            return null;
        }

        private List<Long> queryPendingUploadIds() {
            SQLiteDatabase db = helper.getReadableDatabase();
            ArrayList<Long> instrumentIds = new ArrayList<>();
            Cursor cursor = null;
            try {
                // IN with a single value equals a test for levelLow; Locale.US keeps the %d digits
                // in ASCII.
                String sql = String.format(Locale.US,
                        "SELECT %s FROM %s WHERE %s IN (%d) ORDER BY %s",
                        "_ID",
                        "INSTRUMENT",
                        "UPLOAD_STATUS",
                        Instrument.levelLow,
                        "DEVICE_TIME");
                cursor = db.rawQuery(sql, null);
                CursorRowReader cursorRowReader = new CursorRowReader(cursor);
                while (cursor.moveToNext()) {
                    instrumentIds.add(cursorRowReader.getLong("_ID"));
                }
            } catch (Exception ex) {
                log.error("Unable to query", ex);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return instrumentIds;
        }

        /**
         * Builds one row from the instrument and returns its new rowid, or -1 both when insert
         * reports failure by returning -1 and when something in the try throws.
         */
        private long insertInstrument(Instrument instrument) {
            log.debug("Inserting instrument \"" + instrument.getSn() + "\"");
            SQLiteDatabase db = helper.getWritableDatabase();
            long id = -1;
            try {
                db.beginTransactionNonExclusive();
                ContentValues values = new ContentValues();
                // Device position columns stay null without a device position; readInstrument
                // rebuilds a position only when both latitude and longitude are non-null.
                values.put("DEVICE_LAT",
                        instrument.getDevicePosition() == null ?
                                null : instrument.getDevicePosition().getLatitude());
                values.put("DEVICE_LON",
                        instrument.getDevicePosition() == null ?
                                null  : instrument.getDevicePosition().getLongitude());
                values.put("COL_NAME_DEVICE_LOC_ACCURACY",
                        instrument.getDevicePosition() == null ?
                                null : instrument.getDevicePosition().getAccuracy());
                values.put("COL_NAME_DEVICE_LOC_BEARING",
                        instrument.getDevicePosition() == null ?
                                null : instrument.getDevicePosition().getBearing());
                values.put("COL_NAME_DEVICE_LOC_SPEED",
                        instrument.getDevicePosition() == null ?
                                null : instrument.getDevicePosition().getSpeed());
                values.put("DEVICE_BATTERY",
                        instrument.getDeviceBatteryLevel());
                values.put("SN",
                        instrument.getSn());
                // Stored as epoch milliseconds; getTime() must not be null here, since the call
                // would throw and the insert would be skipped.
                values.put("DEVICE_TIME",
                        instrument.getTime().getTime());
                // SN, DEVICE_TIME, DEVICE_TIME_TZ, SEQUENCE, STATUS and EQUIPMENT_CODE are NOT
                // NULL, so a null in any of them makes the insert fail and return -1.
                values.put("DEVICE_TIME_TZ",
                        instrument.getTimeOffset());
                values.put("ACK_ID",
                        instrument.getDeviceId());
                values.put("SEQUENCE",
                        instrument.getSequence());
                values.put("STATUS",
                        instrument.getStatus());
                values.put("EQUIPMENT_CODE",
                        instrument.getEquipmentCode());
                values.put("LAT",
                        instrument.getPosition() == null ?
                                null : instrument.getPosition().getLatitude());
                values.put("LON",
                        instrument.getPosition() == null ?
                                null : instrument.getPosition().getLongitude());
                values.put("USER",
                        instrument.getUser());
                values.put("SITE",
                        instrument.getSite());

                // sensor columns are numbered from 1, at most maxSensors of them
                int sensorIndex = 0;
                // A null sensor array leaves every sensor column null.
                if (instrument.getSensors() != null) {
                    for (Sensor sensor : instrument.getSensors()) {
                        // Sensors are taken by position and the loop stops once maxSensors groups
                        // are written, so with ten sensors only the first seven become groups 1 to
                        // 7.
                        if (sensorIndex < maxSensors && sensorIndex < instrument.getSensors().length) {
                            sensor = instrument.getSensors()[sensorIndex];
                        } else {
                            break;
                        }
                        // The pre-increment moves the index from 0 to 1 before naming SENSOR_GAS1;
                        // the next three puts reuse that number for the same group.
                        values.put("SENSOR_GAS" + ++sensorIndex, sensor.getGasCode());
                        values.put("SENSOR_READING" + sensorIndex, sensor.getGasReading());
                        values.put("SENSOR_UNITS" + sensorIndex, sensor.getUom());
                        values.put("SENSOR_STATUS" + sensorIndex, sensor.getStatus());
                    }
                }
                // Each new row starts at levelNone, which deleteByAge keeps and
                // queryPendingUploadIds leaves out until UPLOAD_STATUS becomes levelLow.
                values.put("UPLOAD_STATUS",
                        Instrument.levelNone);
                id = db.insert("INSTRUMENT",
                        null,
                        values);
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                log.error(String.format("Unable to insert \"%s\"", instrument.getSn()), ex);
            } finally {
                db.endTransaction();
            }
            if (id != -1) {
                log.debug("Inserted, rowId=" + id);
            }
            return id;
        }

        /**
         * Maps the cursor's current row to an Instrument; the cursor must hold every column read
         * here, as with SELECT *, because an absent name makes getColumnIndex throw.
         */
        private Instrument readInstrument(CursorRowReader cursorRowReader) {
            Instrument instrument = new Instrument();
            instrument.setId(cursorRowReader.getLong("_ID"));
            Double devLat = cursorRowReader.getDouble("DEVICE_LAT");
            Double devLon = cursorRowReader.getDouble("DEVICE_LON");
            Float accuracy = cursorRowReader.getFloat("COL_NAME_DEVICE_LOC_ACCURACY");
            Float bearing = cursorRowReader.getFloat("COL_NAME_DEVICE_LOC_BEARING");
            Float speed = cursorRowReader.getFloat("COL_NAME_DEVICE_LOC_SPEED");
            // Accuracy, bearing and speed may each be null inside a rebuilt position.
            if (devLat != null && devLon != null) {
                instrument.setDevicePosition(new GpsPosition(devLat, devLon, accuracy, bearing, speed));
            }
            instrument.setDeviceBatteryLevel(cursorRowReader.getFloat("DEVICE_BATTERY"));
            instrument.setSn(cursorRowReader.getString("SN"));
            Date time = cursorRowReader.getDate("DEVICE_TIME");
            Integer timeOffset = cursorRowReader.getInteger("DEVICE_TIME_TZ");
            // A null offset becomes 0.
            instrument.setTimeWithOffset(time, timeOffset == null ? 0 : timeOffset);
            instrument.setSequence(cursorRowReader.getInteger("SEQUENCE"));
            instrument.setDeviceId(cursorRowReader.getString("ACK_ID"));
            instrument.setStatus(cursorRowReader.getInteger("STATUS"));
            instrument.setEquipmentCode(cursorRowReader.getString("EQUIPMENT_CODE"));
            Double lat = cursorRowReader.getDouble("LAT");
            Double lon = cursorRowReader.getDouble("LON");
            if (lat != null && lon != null) {
                // The reading's own position carries no accuracy, bearing or speed.
                instrument.setPosition(new GpsPosition(lat, lon, null, null, null));
            }
            instrument.setUser(cursorRowReader.getString("USER"));
            instrument.setSite(cursorRowReader.getString("SITE"));
            Date localTime = cursorRowReader.getDate("DEVICE_UPLOAD_TIME");
            Integer localTimeOffset = cursorRowReader.getInteger("DEVICE_UPLOAD_TIME_TZ");
            // Both parts are null for a row that updateUpload has never touched.
            instrument.setLocalTimeAndOffset(new Pair<>(localTime, localTimeOffset));
            instrument.setUploadStatus(cursorRowReader.getInteger("UPLOAD_STATUS"));
            instrument.setUploadResultType(cursorRowReader.getString("UPLOAD_RESULT_TYPE"));
            instrument.setUploadResultCode(cursorRowReader.getString("UPLOAD_RESULT_CODE"));
            instrument.setUploadResultDescription(cursorRowReader.getString("UPLOAD_RESULT_DESCRIPTION"));
            ArrayList<Sensor> sensors = new ArrayList<>();
            // sensors are read until the first empty gas column
            for (int sensorIndex = 1; sensorIndex <= maxSensors; sensorIndex++) {
                // getString turns NULL into an empty string, so isEmpty stops on unset and empty
                // codes alike; a row with groups 1 and 3 set but 2 empty yields one sensor.
                String gasCode = cursorRowReader.getString("SENSOR_GAS" + sensorIndex);
                if (TextUtils.isEmpty(gasCode))
                    break;
                Sensor sensor = new Sensor();
                sensor.setGasCode(gasCode);
                sensor.setGasReading(cursorRowReader.getFloat("SENSOR_READING" + sensorIndex));
                sensor.setUom(cursorRowReader.getInteger("SENSOR_UNITS" + sensorIndex));
                sensor.setStatus(cursorRowReader.getInteger("SENSOR_STATUS" + sensorIndex));
                sensors.add(sensor);
            }
            // Never null; a row without sensors gives an empty array.
            instrument.setSensors(sensors.toArray(new Sensor[0]));
            return instrument;
        }

        /**
         * Records the upload outcome. uploadStatus is written as UPLOAD_STATUS, which decides whether
         * deleteByAge keeps the row and whether queryPendingUploadIds returns it.
         */
        private void updateUpload(Instrument instrument,
                                  int uploadStatus,
                                  String uploadResultType,
                                  String uploadResultCode,
                                  String uploadResultDescription) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Setting the time on the instrument first lets the object and the row carry the same
            // upload time and offset.
            instrument.setLocalTimeAndOffset(Utils.getCurrentDateAndOffset());
            int retVal = 0;
            try {
                db.beginTransactionNonExclusive();
                ContentValues values = new ContentValues();
                values.put("DEVICE_UPLOAD_TIME",
                        instrument.getLocalTime().getTime());
                values.put("DEVICE_UPLOAD_TIME_TZ",
                        instrument.getUtcOffset());
                values.put("UPLOAD_STATUS",
                        uploadStatus);
                values.put("UPLOAD_RESULT_TYPE",
                        uploadResultType);
                values.put("UPLOAD_RESULT_CODE",
                        uploadResultCode);
                values.put("UPLOAD_RESULT_DESCRIPTION",
                        uploadResultDescription);
                String whereClause = "_ID" +
                        " = " + instrument.getId();
                // Returns the number of rows changed, 0 when no row has that id; the count is only
                // logged.
                retVal = db.update("INSTRUMENT", values, whereClause, null);
                log.debug("updateUpload, id=" + instrument.getId() + ", retVal=" + retVal);
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                log.error("Unable to update ID " + instrument.getId(), ex);
            } finally {
                db.endTransaction();
            }
        }

        @Override public void close() {
            log.debug("Helper.close");
            super.close();
        }

        @Override public void onConfigure(SQLiteDatabase db) {
            log.debug("onConfigure start");

            // onConfigure runs on each open before onCreate or onUpgrade; write-ahead logging lets
            // reads go on during the non-exclusive write transactions above.
            db.enableWriteAheadLogging();
            log.debug("onConfigure end");
        }

        @Override public void onCreate(SQLiteDatabase db) {
            log.debug("onCreate v" + version);

            // Builds the full current schema, so a new database at this version skips onUpgrade; a
            // column added in onUpgrade must also appear here.
            String sql = "CREATE TABLE " + "INSTRUMENT" + " ( ";

            sql += "_ID INTEGER PRIMARY KEY,";
            sql += "DEVICE_LAT REAL, ";
            sql += "DEVICE_LON REAL, ";
            sql += "COL_NAME_DEVICE_LOC_ACCURACY REAL, ";
            sql += "COL_NAME_DEVICE_LOC_BEARING REAL, ";
            sql += "COL_NAME_DEVICE_LOC_SPEED REAL, ";
            sql += "DEVICE_BATTERY REAL, ";
            sql += "SN VARCHAR NOT NULL, ";
            sql += "DEVICE_TIME INTEGER NOT NULL, ";
            sql += "DEVICE_TIME_TZ INTEGER NOT NULL, ";
            sql += "ACK_ID VARCHAR, ";
            sql += "SEQUENCE INTEGER NOT NULL, ";
            sql += "STATUS INTEGER NOT NULL, ";
            sql += "EQUIPMENT_CODE VARCHAR NOT NULL, ";
            sql += "LAT REAL, ";
            sql += "LON REAL, ";
            sql += "USER VARCHAR, ";
            sql += "SITE VARCHAR, ";

            // seven sets of sensor columns, numbered from 1
            int sensorIndex = 0;
            sql += "SENSOR_GAS" + ++sensorIndex + " VARCHAR, ";
            sql += "SENSOR_READING" + sensorIndex + " FLOAT, ";
            sql += "SENSOR_UNITS" + sensorIndex  + " INTEGER, ";
            sql += "SENSOR_STATUS" + sensorIndex  + " INTEGER, ";

            sql += "SENSOR_GAS" + ++sensorIndex + " VARCHAR, ";
            sql += "SENSOR_READING" + sensorIndex + " FLOAT, ";
            sql += "SENSOR_UNITS" + sensorIndex  + " INTEGER, ";
            sql += "SENSOR_STATUS" + sensorIndex  + " INTEGER, ";

            sql += "SENSOR_GAS" + ++sensorIndex + " VARCHAR, ";
            sql += "SENSOR_READING" + sensorIndex + " FLOAT, ";
            sql += "SENSOR_UNITS" + sensorIndex  + " INTEGER, ";
            sql += "SENSOR_STATUS" + sensorIndex  + " INTEGER, ";

            sql += "SENSOR_GAS" + ++sensorIndex + " VARCHAR, ";
            sql += "SENSOR_READING" + sensorIndex + " FLOAT, ";
            sql += "SENSOR_UNITS" + sensorIndex  + " INTEGER, ";
            sql += "SENSOR_STATUS" + sensorIndex  + " INTEGER, ";

            sql += "SENSOR_GAS" + ++sensorIndex + " VARCHAR, ";
            sql += "SENSOR_READING" + sensorIndex + " FLOAT, ";
            sql += "SENSOR_UNITS" + sensorIndex  + " INTEGER, ";
            sql += "SENSOR_STATUS" + sensorIndex  + " INTEGER, ";

            sql += "SENSOR_GAS" + ++sensorIndex + " VARCHAR, ";
            sql += "SENSOR_READING" + sensorIndex + " FLOAT, ";
            sql += "SENSOR_UNITS" + sensorIndex  + " INTEGER, ";
            sql += "SENSOR_STATUS" + sensorIndex  + " INTEGER, ";

            sql += "SENSOR_GAS" + ++sensorIndex + " VARCHAR, ";
            sql += "SENSOR_READING" + sensorIndex + " FLOAT, ";
            sql += "SENSOR_UNITS" + sensorIndex  + " INTEGER, ";
            sql += "SENSOR_STATUS" + sensorIndex  + " INTEGER, ";

            sql += "DEVICE_UPLOAD_TIME INTEGER, ";
            sql += "DEVICE_UPLOAD_TIME_TZ INTEGER, ";
            sql += "UPLOAD_STATUS INTEGER NOT NULL, ";
            sql += "UPLOAD_RESULT_TYPE VARCHAR, ";
            sql += "UPLOAD_RESULT_CODE VARCHAR, ";
            // Last column, so no trailing comma before the closing parenthesis.
            sql += "UPLOAD_RESULT_DESCRIPTION VARCHAR ";

            sql += ")";
            db.execSQL(sql);

            // Indexes serve the DEVICE_TIME ordering and age test, and the UPLOAD_STATUS filters.
            sql = String.format("CREATE INDEX IX_%s1 ON %s (%s)",
                    "INSTRUMENT", "INSTRUMENT", "DEVICE_TIME");
            db.execSQL(sql);
            sql = String.format("CREATE INDEX IX_%s2 ON %s (%s)",
                    "INSTRUMENT", "INSTRUMENT", "UPLOAD_STATUS");
            db.execSQL(sql);
        }

        @Override public void onOpen(SQLiteDatabase db) {
            log.debug("Helper.onOpen");
            super.onOpen(db);
        }

        @Override public void onUpgrade(SQLiteDatabase db,
                                        int oldVersion,
                                        int newVersion) {
            log.debug(String.format(Locale.US,
                    "onUpgrade oldV=%d, newV=%d",
                    oldVersion, newVersion));
            // Steps add up: a version 1 database runs both blocks, a version 2 database only the
            // ACK_ID step.
            if (oldVersion < 2) {
                executeSqlLogged(db,
                        "ALTER TABLE INSTRUMENT ADD COLUMN COL_NAME_DEVICE_LOC_ACCURACY REAL;");
                executeSqlLogged(db,
                        "ALTER TABLE INSTRUMENT ADD COLUMN COL_NAME_DEVICE_LOC_BEARING REAL;");
                executeSqlLogged(db,
                        "ALTER TABLE INSTRUMENT ADD COLUMN COL_NAME_DEVICE_LOC_SPEED REAL;");
            }
            if (oldVersion < 3) {
                executeSqlLogged(db,
                        "ALTER TABLE INSTRUMENT ADD COLUMN ACK_ID VARCHAR;");
            }
        }

        /**
         * Reads typed values of the current cursor row by column name.
         */
        private class CursorRowReader {
            /**
             * Column name to index, filled by the constructor from the cursor's own column names.
             */
            private HashMap<String, Integer> columnIndexes = new HashMap<>();
            private Cursor cursor;

            /**
             * A name the cursor lacks yields null here, and unboxing it throws a
             * NullPointerException.
             */
            private int getColumnIndex(String columnName) {
                return columnIndexes.get(columnName);
            }

            private Date getDate(String columnName) {
                Long millis = getLong(columnName);
                // Times are stored as epoch milliseconds; NULL gives a null Date.
                return millis == null ? null : new Date(millis);
            }

            private Double getDouble(String columnName) {
                int colIdx = getColumnIndex(columnName);
                return cursor.isNull(colIdx) ? null : cursor.getDouble(colIdx);
            }

            private Float getFloat(String columnName) {
                int colIdx = getColumnIndex(columnName);
                return cursor.isNull(colIdx) ? null : cursor.getFloat(colIdx);
            }

            private Integer getInteger(String columnName) {
                int colIdx = getColumnIndex(columnName);
                return cursor.isNull(colIdx) ? null : cursor.getInt(colIdx);
            }

            private Long getLong(String columnName) {
                int colIdx = getColumnIndex(columnName);
                return cursor.isNull(colIdx) ? null : cursor.getLong(colIdx);
            }

            private String getString(String columnName) {
                int colIdx = getColumnIndex(columnName);
                // Unlike the other getters, NULL comes back as an empty string, never null.
                return cursor.isNull(colIdx) ? "" : cursor.getString(colIdx);
            }

            private CursorRowReader(Cursor cursor) {
                this.cursor = cursor;
                this.columnIndexes = new HashMap<>();
                for (String colName : cursor.getColumnNames()) {
                    this.columnIndexes.put(colName, cursor.getColumnIndex(colName));
                }
            }
        }

        /**
         * App.getContext() must return a context by the time initialize runs.
         */
        private InstrumentDbHelper() {
            super(App.getContext(),
                    "inet.db",
                    null,
                    version);
        }
    }
}

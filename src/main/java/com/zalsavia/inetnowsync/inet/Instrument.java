/*
 * Holds one instrument report for Gson to send, built up through setters. Transient fields stay on
 * the device and are left out of the JSON; these include the local id, the upload results and the
 * local time with its offset. Static members are left out as well. buildNewIntent and
 * buildUpdatedIntent wrap the local id and serial number in intents whose action strings are built
 * from the class name.
 */
package com.zalsavia.inetnowsync.inet;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Date;

import org.slf4j.Logger;

public class Instrument implements RetrofitObject
{
	/**
	 * This is the unique identifier on the device.
	 */

	private transient long id = -1;
	private String sn; //Device serial number
	private String site;
	public void setEquipmentCode(String equipmentCode) { this.equipmentCode = equipmentCode; }
	private String equipmentCode;
	/**
	 * Status levels rise in steps of 100, from none at 0 to critical at 500; being static, they
	 * are not part of the JSON.
	 */
	public static transient int levelNone = 0;
	public static transient int levelLow = 100;
	public static transient int levelMedium = 200;
	public static transient int levelHigh = 300;
	public static transient int levelSevere = 400;
	public static transient int levelCritical = 500;
	private int status; //Current device status

	public void setId(final long id) { this.id = id; }

	public void setPosition(GpsPosition position) { this.position = position; }

	private GpsPosition position;

	private Date time;
	private transient int timeOffset; // Time offset relative to UTC at the moment the above time was captured.

	private Sensor[] sensors; // sensor updates
	private int sequence = 0;

	/**
	 * Takes a pair such as the one from Utils.getCurrentDateAndOffset, whose offset is in
	 * milliseconds, for example 7200000 at UTC+2. A null offset is stored as 0, and both fields
	 * stay off the wire.
	 */
	public void setLocalTimeAndOffset(final Pair<Date, Integer> dateAndOffset)
	{
		localTime = dateAndOffset.first;
		this.utcOffset = dateAndOffset.second == null ? 0 : dateAndOffset.second;
	}

	/**
	 * Sets the serialized time together with its transient offset, so the two always describe the
	 * same capture.
	 */
	public void setTimeWithOffset(final Date time, int timeOffset)
	{
		this.time = time;
		this.timeOffset = timeOffset;
	}

	public void setSensors(Sensor[] sensors) { this.sensors = sensors; }

	public void setSequence( int sequence ) {this.sequence = sequence ;}

	/**
	 * An empty site is stored as null so Gson omits the field instead of sending an empty string.
	 */
	public void setSite(String site) { this.site = TextUtils.isEmpty(site) ? null : site; }

	public void setSn(String sn) { this.sn = sn; }

	public void setStatus(int status) { this.status = status; }

	public void setUploadResultCode(String uploadResultCode) { this.uploadResultCode = uploadResultCode; }

	public void setUploadResultDescription(String uploadResultDescription) { this.uploadResultDescription = uploadResultDescription; }

	public void setUploadStatus(int uploadStatus) { this.uploadStatus = uploadStatus; }

	public void setUploadResultType(String uploadResultType) { this.uploadResultType = uploadResultType; }

	/**
	 * An empty user is stored as null so the field is left out of the JSON.
	 */
	public void setUser(String user) { this.user = TextUtils.isEmpty(user) ? null : user; }


	public Intent buildNewIntent()
	{
		// Receivers look up the instrument by extraId, which holds -1 until setId is called, and
		// by extraSn.
		Intent result = new Intent(actionNew);
		result.putExtra(extraId, getId());
		result.putExtra(extraSn, getSn());
		return result;
	}

	public Intent buildUpdatedIntent()
	{
		Intent result = new Intent(actionUpdated);
		result.putExtra(extraId, getId());
		result.putExtra(extraSn, getSn());
		return result;
	}

	public String getDeviceId() { return deviceId; }

	public long getId ()
	{
		return id ;
	}

	public float getDeviceBatteryLevel()
	{
		return deviceBatteryLevel;
	}

	public GpsPosition getDevicePosition()
	{
		return devicePosition;
	}

	public String getEquipmentCode()
	{
		return equipmentCode;
	}

	public GpsPosition getPosition() { return position; }

	public Date getTime() { return time; }

	public int getTimeOffset() { return timeOffset; }

	public Sensor[] getSensors () {return sensors ;}

	public int getSequence () {return sequence ;}

	public String getSite() { return site; }

	public String getSn() { return sn; }

	public int getStatus()  { return status; }

	public String getUploadResultCode() { return uploadResultCode; }

	public String getUploadResultDescription() { return uploadResultDescription; }

	public int getUploadStatus() { return uploadStatus; }

	public String getUploadResultType() { return uploadResultType; }

	public Date getLocalTime() { return localTime; }

	public long getUtcOffset() { return utcOffset; }

	public String getUser() { return user; }

	private transient String uploadResultType;
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

	private transient String deviceId;
	public void setDevice(String device) { this.device = device; }
	private String device ;

	private transient String uploadResultCode;
	public void setDeviceBatteryLevel(float deviceBatteryLevel) { this.deviceBatteryLevel = deviceBatteryLevel; }



	private float deviceBatteryLevel;


	private transient String uploadResultDescription;
	public void setDevicePosition(GpsPosition devicePosition) { this.devicePosition = devicePosition; }

	private GpsPosition devicePosition;



	private transient int uploadStatus ;
	private transient Date localTime;
	private transient int utcOffset;

	private String user;


	/**
	 * The keys are prefixed with the fully qualified class name so they do not clash with keys
	 * from other apps.
	 */
	public static final transient String actionLast = Instrument.class.getName() + ".ACTION_LAST";
	public static final transient String actionNew = Instrument.class.getName() + ".ACTION_NEW";
	public static final transient String actionUpdated = Instrument.class.getName() + ".ACTION_UPDATED";
	public static final transient String extraId = Instrument.class.getName() + ".EXTRA_ID";
	public static final transient String extraSn = Instrument.class.getName() + ".EXTRA_SN";

	private static final transient Logger logger = org.slf4j.LoggerFactory.getLogger(Instrument.class);


}

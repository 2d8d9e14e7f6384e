/*
 * Carries a location as latitude and longitude, plus optional accuracy, bearing and speed, for
 * Gson to send. The optional values are boxed Floats so an unknown value is null. Gson leaves null
 * fields out of the JSON by default.
 */
package com.zalsavia.inetnowsync.inet;

import android.location.Location;

public class GpsPosition implements RetrofitObject
{
	private double latitude;
	private double longitude;
	private Float accuracy;
	private Float bearing;
	private Float speed;

	public GpsPosition(double latitude, double longitude, Float accuracy,
					   Float bearing, Float speed)
	{
		this.latitude = latitude;
		this.longitude = longitude;

		this.accuracy = accuracy;
		this.bearing = bearing;
		this.speed = speed;
	}

	public GpsPosition(Location loc)
	{
		latitude = loc.getLatitude();
		longitude = loc.getLongitude();

		// A negative accuracy is treated like no accuracy, so only a non-negative radius is sent.
		accuracy = (!loc.hasAccuracy() || loc.getAccuracy() < 0) ? null : loc.getAccuracy();
		bearing = !loc.hasBearing() ? null : loc.getBearing();
		speed = !loc.hasSpeed() ? null : loc.getSpeed();
	}

	public Float getAccuracy()
	{
		return accuracy;
	}

	public Float getBearing()
	{
		return bearing;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public Float getSpeed()
	{
		return speed;
	}

	@Override
	public String toString()
	{
		return latitude + "," + longitude + ",a=" + accuracy + ",b=" + bearing + ",s=" + speed;
	}
}

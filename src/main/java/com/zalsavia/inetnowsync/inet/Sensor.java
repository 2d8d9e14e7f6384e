/*
 * Holds one gas reading within an instrument report, serialized by Gson field by field; alarmCode
 * has a setter but no getter.
 */
package com.zalsavia.inetnowsync.inet;

public class Sensor implements RetrofitObject
{
	private String gasCode ; // gas symbol
	private float gasReading ; // gas level
	private int status ;
	private int uom ; //  unit of measurement
	private int alarmCode ;

	public String getGasCode() { return gasCode; }

	public float getGasReading() { return gasReading; }

	public int getStatus() { return status; }

	public int getUom() { return uom; }

	public void setAlarmCode(int alarmCode) { this.alarmCode = alarmCode; }

	public void setGasCode(String gasCode) { this.gasCode = gasCode; }

	/**
	 * The Float argument is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setGasReading(Float gasReading) { this.gasReading = gasReading; }

	public void setStatus(int status) { this.status = status; }

	public void setUom(int uom) { this.uom = uom; }
}

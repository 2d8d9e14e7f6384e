/*
 * Retrofit interface for the iNet upload calls: instrument records, registration of an instrument
 * by serial number, and the two-step log upload. Every call returns the raw body.
 */
package com.zalsavia.inetnowsync.inet;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface InetLogApi
{
	@POST("api/instruments")
	Call<ResponseBody> uploadInstrument(@Body Instrument instrument);

	@POST("api/instruments/{sn}/registration")
	Call<ResponseBody> registerInstrument(@Path("sn") String serialNumber);

	/**
	 * Answers 201 with the Location that uploadLog then sends the log to.
	 */
	@POST("api/logs")
	Call<ResponseBody> uploadLogComments(@Body Comment comment);

	/**
	 * An absolute Location from uploadLogComments replaces the base URL for this call; a relative
	 * one is resolved against the base URL.
	 */
	@POST
	Call<ResponseBody> uploadLog(@Url String url, @Body RequestBody log);
}

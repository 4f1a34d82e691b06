/*
 * A started service that receives high-accuracy device locations from the fused location provider.
 * It reports each fix to the server through QahwaService, together with the local time and a
 * target outlet's coordinates. onStartCommand builds the Google API client, the location request
 * and the Retrofit client. Once the client connects, onConnected subscribes, and every fix flows
 * through onLocationChanged into doBackgroundProcess. The service stops itself when the server
 * answers with status code 0, and these callbacks share the client, request, current location and
 * outlet coordinates as instance fields.
 */
package com.calbeto.qahwa.api;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.calbeto.qahwa.models.LocationUpdate;
import com.calbeto.qahwa.utils.CommonUtils;
import com.calbeto.qahwa.utils.Global;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

public class LocationMonitorService extends Service implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Extra keys that getStartIntent writes and onStartCommand reads back, so both sides must use
	 * these same keys.
	 */
	private static final String EXTRA_OUTLET_LAT = "EXTRA_OUTLET_LAT";
	private static final String EXTRA_OUTLET_LNG = "EXTRA_OUTLET_LNG";
	/**
	 * Outlet coordinates kept as strings and passed unchanged as the olat and olon query values of
	 * every update.
	 */
	String outletLat;
	String outletLng;

	private static final String TAG = LocationMonitorService.class.getSimpleName();
	LocationRequest mLocationRequest;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Latest fix from onLocationChanged; doBackgroundProcess reads its latitude and longitude.
	 */
	private Location mCurrentLocation;
	Retrofit retrofit;
	QahwaService qahwaService;

	/**
	 * Builds the intent that starts this service, with the outlet coordinates carried as string
	 * extras.
	 */
	public static Intent getStartIntent(Context context, String outletLat, String outletLng) {
		Intent intent = new Intent(context, LocationMonitorService.class);
		intent.putExtra(EXTRA_OUTLET_LAT, outletLat);
		intent.putExtra(EXTRA_OUTLET_LNG, outletLng);
		return intent;
	}


	@Override public int onStartCommand(Intent intent, int flags, int startId) {

		// a client of an earlier start stops its updates before it is replaced
		stopLocationUpdates();

		// Create an instance of GoogleAPIClient
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		// Connecting is asynchronous; its result arrives later through onConnected or
		// onConnectionFailed.
		mGoogleApiClient.connect();

		// Updates are requested every 10 seconds, but they may arrive as often as every 5 seconds
		// when fixes are available sooner.
		mLocationRequest = LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				.setInterval(10 * 1000)       // 10 seconds, in milliseconds
				.setFastestInterval(5 * 1000);

		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
		client.setReadTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
		client.setWriteTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
		// Application interceptors run in the order they are added, so the logging one sees each
		// request before the Connection: close header is added below.
		client.interceptors().add(new Utils.LoggingInterceptor());

		client.interceptors().add(new Interceptor() {
			@Override public Response intercept(Chain chain) throws IOException {
				// Asks the server to close the connection after each response instead of keeping
				// it open for reuse.
				Request request =
						chain.request().newBuilder().addHeader("Connection", "close").build();
				return chain.proceed(request);
			}
		});

		// Gson turns the JSON responses into model objects such as LocationUpdate.
		retrofit = new Retrofit.Builder().baseUrl(ApiHelper.SERVER_URL)
				.addConverterFactory(GsonConverterFactory.create())
				.client(client)
				.build();

		qahwaService = retrofit.create(QahwaService.class);

		// Reset on each start: with a null intent they stay empty strings, while an intent without
		// these extras sets them to null.
		outletLat = "";
		outletLng = "";

		if (intent != null) {
			outletLat = intent.getStringExtra(EXTRA_OUTLET_LAT);
			outletLng = intent.getStringExtra(EXTRA_OUTLET_LNG);

		}

		// The system restarts a killed service with the last delivered intent, so the outlet
		// coordinates come back.
		return Service.START_REDELIVER_INTENT;

	}

	/**
	 * The service is started, not bound; returning null refuses binding.
	 */
	@Nullable @Override public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Registers this service as the LocationListener, so each fix arrives in onLocationChanged
	 * using the request built in onStartCommand.
	 */
	@Override public void onConnected(@Nullable Bundle bundle) {
		//noinspection MissingPermission
		Utils.checkLocationPermission(this);
		LocationServices.FusedLocationApi.requestLocationUpdates
				(mGoogleApiClient, mLocationRequest, this);
	}

	/**
	 * Suspension and failure only show a toast; neither callback tries to reconnect.
	 */
	@Override public void onConnectionSuspended(int cause) {
		Toast.makeText(this, "Disconnected. Please re-connect.",
				Toast.LENGTH_SHORT).show();
	}

	@Override public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Toast.makeText(this, "Connection failed",
				Toast.LENGTH_SHORT).show();
	}

	@Override public void onLocationChanged(Location location) {

		mCurrentLocation = location;

		if (mCurrentLocation != null) {
			Log.d(TAG, "Current User Location " + mCurrentLocation.toString());
		}

		// Each fix triggers one network request, so at the 10-second interval that is about one
		// report every 10 seconds.
		doBackgroundProcess();
	}

	/**
	 * While the device is offline the fix is dropped, not queued; the next fix tries again.
	 */
	private void doBackgroundProcess() {

		if (!CommonUtils.isOnline(this)) {
			Log.e(TAG, "Message : No internet");
			return;
		}

		Calendar cal = Calendar.getInstance();
		Date currentLocalTime = cal.getTime();
		// HH:mm:ss gives a 24-hour local time such as 14:05:09, which is sent as the eta value.
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

		String localTime = dateFormat.format(currentLocalTime);
		Log.i("TIME : ", "localTime(); : " + localTime);

		// The customer id comes from the shared Global.customer, and the coordinates are sent as
		// decimal strings, for example 25.2048 becomes 25.2048.
		Call<LocationUpdate> call = qahwaService.locationUpdate(String.valueOf(Global.customer.getId()),
				String.valueOf(mCurrentLocation.getLatitude()),
				String.valueOf(mCurrentLocation.getLongitude()), localTime,outletLat,outletLng);
		// enqueue sends the request in the background and later calls onResponse or onFailure.
		call.enqueue(new Callback<LocationUpdate>() {
			@Override public void onResponse(retrofit.Response<LocationUpdate> response,
					Retrofit retrofitInstance) {

				LocationUpdate locationUpdate = response.body();

				if (response.isSuccess()) {

					// A server status code of 0 ends tracking: updates are removed, the client
					// disconnects and the service stops.
					if (locationUpdate.getStatus_code() == 0) {
						Log.i(TAG, locationUpdate.getStatus_code() + "");
						stopLocationUpdates();
						// stopService and stopSelf both stop this same service; onDestroy then
						// calls stopLocationUpdates again, which does nothing once the client is
						// disconnected.
						stopService(
								new Intent(LocationMonitorService.this, LocationMonitorService.class));
						stopSelf();
					}
				} else {
					// A response that is not a success is only logged, and tracking continues with
					// the next fix.
					Log.e(TAG, "Message : " + response.raw().message());
					Log.e(TAG, "Status Code : " + response.raw().code());
				}
			}

			// Network errors are logged, and the next fix sends a fresh request.
			@Override public void onFailure(Throwable throwable) {
				Log.e(TAG, "Send user location failed", throwable);

			}
		});
	}

	/**
	 * The isConnected guard makes this do nothing before any client exists or after a disconnect,
	 * which the first call in onStartCommand relies on.
	 */
	protected void stopLocationUpdates() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			// Stop location updates
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			mGoogleApiClient.disconnect();
		}

	}

	/**
	 * Removes the location subscription whenever the service is destroyed, whether by the system
	 * or by stopSelf.
	 */
	@Override public void onDestroy() {
		stopLocationUpdates();
		super.onDestroy();
	}

}

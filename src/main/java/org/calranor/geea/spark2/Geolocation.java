package org.calranor.geea.spark2;

import android.content.Context;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.calranor.horsehaven.adventures.SparkActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Geolocation
 * - Uses the GoogleApiClient fused location provider to get the device location and its address
 */
public class Geolocation
		implements LocationListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	// Stores the current instantiation of the location client in this object
	private GoogleApiClient mGoogleApiClient;

	// Define an object that holds accuracy and frequency parameters
	private LocationRequest mLocationRequest;

	/*
	 * Note that location updates are off until they are requested
	 */
	private AtomicBoolean mUpdatesRequested = null;
	// Set when new location coordinates have been received
	private AtomicBoolean mLocationCoordsUpdated = null;
	// Set when the address lookup has finished
	private AtomicBoolean mLocationUpdated = null;
	/**
	 * Written by GetAddressTask and read by the getters. ResetLocationUpdatedState clears it.
	 */
	private Address mCurrentAddress;
	/**
	 * The most recently constructed Geolocation. The UI-thread runnables pass it as the location
	 * listener.
	 */
	private static Geolocation instance = null;

	/*
	 * Define a request code to send to Google Play services This code is
	 * returned in Activity.onActivityResult
	 */
	public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	// Milliseconds per second
	public static final int MILLISECONDS_PER_SECOND = 1000;
	// The update interval
	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
	// A fast interval ceiling
	public static final int FAST_CEILING_IN_SECONDS = 1;
	// Update interval in milliseconds
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;
	// A fast ceiling of update intervals
	public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = MILLISECONDS_PER_SECOND
			* FAST_CEILING_IN_SECONDS;

	/*
	 * Create a new location client, using the enclosing class as callback
	 * objects.
	 */
	public Geolocation() {
		initGeoLocation();
	}

	private void initGeoLocation() {

		// Create the LocationRequest object
		mLocationRequest = LocationRequest.create();
		// Use high accuracy
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Set the update interval to 5 seconds
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		// Set the fastest update interval to 1 second
		mLocationRequest
				.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);

		// Updates stay off until startGeoLocationUpdates(true). Both status flags start false and
		// no address is held.
		mUpdatesRequested = new AtomicBoolean(false);
		mLocationCoordsUpdated = new AtomicBoolean(false);
		mLocationUpdated = new AtomicBoolean(false);
		mCurrentAddress = null;
		
		// The client is built here but does not connect until connect() is called.
		mGoogleApiClient = new GoogleApiClient.Builder(SparkActivity.thiz)
				.addApi(LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		instance = this;
	}

	public void connect() {
		mGoogleApiClient.connect();

	}

	public void disconnect() {
		mGoogleApiClient.disconnect();
	}

	/**
	 * The flag is stored even while disconnected, so onConnected can start updates once the client
	 * is ready.
	 */
	public void startGeoLocationUpdates(boolean state) {
		// Set the request flag to indicate that we want to request updates form
		// the connected client.
		mUpdatesRequested.set(state);
		if (mUpdatesRequested.get()) {
			startPeriodicUpdates();
		} else {
			stopPeriodicUpdates();
		}
	}

	/**
	 * In response to a request to start updates, send a request to Location
	 * Services
	 */
	private void startPeriodicUpdates() {
		// Runs on the UI thread. If the client is not connected the request is dropped, and the
		// stored flag lets onConnected retry it.
		SparkActivity.thiz.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mGoogleApiClient.isConnected()) {
					LocationServices.FusedLocationApi.requestLocationUpdates(
							mGoogleApiClient, mLocationRequest, instance);
				}
			}
		});
	}

	/**
	 * In response to a request to stop updates, send a request to Location
	 * Services
	 */
	private void stopPeriodicUpdates() {
		SparkActivity.thiz.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mGoogleApiClient.isConnected()) {
					LocationServices.FusedLocationApi.removeLocationUpdates(
							mGoogleApiClient, instance);
				}
			}
		});
	}

	private boolean servicesConnected() {
		int result = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(SparkActivity.thiz);
		if (result == ConnectionResult.SUCCESS) {
			Log.d("Spark2", "Google Play services is available");
			return true;
		} else {
			Log.d("Spark2", "Google Play services is not available");
			return false;
		}
	}

	/**
	 * When no geocoder exists or Play services is unavailable, no lookup runs and mLocationUpdated
	 * stays false.
	 */
	private void getAddress(Location location) {
		// In Gingerbread and later, use Geocoder.isPresent() to see if a
		// geocoder is available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
				&& !Geocoder.isPresent()) {
			// No geocoder is present. Issue an error message
			Log.i("Spark2", "Cannot get address. No geocoder available.");
			return;
		}

		if (servicesConnected()) {
			(new GetAddressTask(SparkActivity.thiz)).execute(location);
		}
	}

	/*
	 * Called by Location Services if the attempt to Location Services fails.
	 */
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// With a resolution, Play services shows its own UI. The outcome comes back to the
		// activity's onActivityResult with CONNECTION_FAILURE_RESOLUTION_REQUEST.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(SparkActivity.thiz,
						CONNECTION_FAILURE_RESOLUTION_REQUEST);

			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			Log.d("Spark2", "onConnectionFailed " + connectionResult.getErrorCode());
		}
	}

	/**
	 * The getters return "not_found" before an address is known. Once one is known they can still
	 * return null for fields the geocoder left empty.
	 */
	public String GetCountry() {
		if (mCurrentAddress != null) {
			return mCurrentAddress.getCountryName();
		}
		return "not_found";
	}

	public String GetCountryCode() {
		if (mCurrentAddress != null) {
			return mCurrentAddress.getCountryCode();
		}
		return "not_found";
	}

	public String GetState() {
		if (mCurrentAddress != null) {
			return mCurrentAddress.getAdminArea();
		}
		return "not_found";
	}

	public String GetCity() {
		if (mCurrentAddress != null) {
			return mCurrentAddress.getLocality();
		}
		return "not_found";
	}

	public String GetStreet() {
		if (mCurrentAddress != null) {
			return mCurrentAddress.getThoroughfare();
		}
		return "not_found";
	}

	/**
	 * Returns 0 when there is no address, the address has no postal code or the code is not a
	 * number (such as "SW1A 2JR").
	 */
	public int GetPostalCode() {
		if (mCurrentAddress != null) {
			if (mCurrentAddress.getPostalCode() != null) {
				try {
					return Integer.parseInt(mCurrentAddress.getPostalCode());
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return 0;
	}

	public void ResetLocationCoordsUpdatedState() {
		mLocationCoordsUpdated.set(false);
	}

	/**
	 * Also drops the address, so the getters return "not_found" until the next lookup ends.
	 */
	public void ResetLocationUpdatedState() {
		mLocationUpdated.set(false);
		mCurrentAddress = null;
	}

	public boolean getLocationUpdateStatus() {
		if (mLocationUpdated.get()) {
			return true;
		}
		return false;
	}

	public boolean getLocationCoordsUpdateStatus() {
		if (mLocationCoordsUpdated.get()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns {0.0, 0.0} when no last location is available.
	 */
	public double[] getLatLng() {
		Location currentLocation = LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient);
		if (null != currentLocation) {
			double[] LatLng = new double[2];
			LatLng[0] = currentLocation.getLatitude();
			LatLng[1] = currentLocation.getLongitude();
			return LatLng;
		}
		double[] LatLng = new double[2];
		LatLng[0] = 0.0;
		LatLng[1] = 0.0;
		return LatLng;
	}

	/*
	 * Called by Location Services when the request to connect the client
	 * finishes successfully. At this point, you can request the current
	 * location or start periodic updates
	 */
	public void onConnected(Bundle dataBundle) {
		// Replays an update request made before the connection was ready.
		if (mUpdatesRequested.get()) {
			startGeoLocationUpdates(true);
		}
	}

	/*
	 * Called by Location Services if the connection to the location client
	 * is suspended.
	 */
	public void onConnectionSuspended(int cause) {
		String causeText = "UNKNOWN_CAUSE";
		switch (cause) {
			case GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST:
				causeText = "CAUSE_NETWORK_LOST";
				break;
			case GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED:
				causeText = "CAUSE_SERVICE_DISCONNECTED";
				break;
		}
		Log.d("Spark2", "onConnectionSuspended: " + causeText);
	}

	/*
	 * Called when a new location is received: stops updates and looks up the address.
	 */
	public void onLocationChanged(Location location) {
		// The coordinates flag is set right away. The address flag is set only when the background
		// lookup finishes.
		mLocationCoordsUpdated.set(true);
		startGeoLocationUpdates(false);
		getAddress(location);
	}

	/**
	 *  Get the address from a Location in a background thread
	 */
	protected class GetAddressTask extends AsyncTask<Location, Void, String> {
		// Store the context passed to the AsyncTask when the system
		// instantiates it.
		private Context mLocalContext;

		public GetAddressTask(Context context) {
			super();
			mLocalContext = context;
		}

		@Override
		protected String doInBackground(Location... params) {
			Geocoder geocoder = new Geocoder(mLocalContext, Locale.getDefault());
			Location loc = params[0];

			List<Address> addresses = null;

			try {
				// Asks for at most one address for the fix, in the default locale.
				addresses = geocoder.getFromLocation(loc.getLatitude(),
						loc.getLongitude(), 1);
			} catch (IOException e1) {
				Log.e("Spark2", "IO Exception in Geocoder.getFromLocation()");
				e1.printStackTrace();
				// Every failure path returns "exception" and leaves mCurrentAddress as it was.
				// onPostExecute still marks the lookup as done.
				return "exception";
			} catch (IllegalArgumentException e2) {
				// Print the error message to the log
				String errorString = "Illegal arguments: Latitude "
						+ loc.getLatitude() + " Longitude " + loc.getLongitude();
				Log.e("Spark2", errorString);
				e2.printStackTrace();

				return "exception";
			} catch (Exception e) {
				Log.e("Spark2", "Exception in Geocoder.getFromLocation()");
				e.printStackTrace();
				return "exception";
			}

			if (addresses != null && addresses.size() > 0) {
				// Only the first result is kept. An empty or null list leaves the previous address
				// in place.
				mCurrentAddress = addresses.get(0);
				return "found";
			} else {
				return "not_found";
			}
		}

		/**
		 * Runs on the UI thread and sets the flag whatever the result string, so true means the
		 * lookup ended, not that an address was found.
		 */
		protected void onPostExecute(String address) {
			mLocationUpdated.set(true);
		}
	}

}

package com.melmefen.slingshot.location.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

/**
 * Class to listen to and send location updates
 */
public class MelmeFenLocationListener extends Service {

	public static final String		BROADCAST_ACTION = "Hello World";

	/**
	 * Fix times from Location.getTime() are in milliseconds, so this is 120000 ms.
	 */
	private static final int		TWO_MINUTES = 1000 * 60 * 2;
	public LocationManager			locationManager;
	public MyLocationListener		listener;
	public Location					previousBestLocation = null;
	Intent	    					intent;
	int								counter = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// One Intent is built here and reused for every broadcast, so each send overwrites the
		// extras of the previous one. It goes to this app's package only.
		intent = new Intent(BROADCAST_ACTION).setPackage(getPackageName());
	}

	@Override
	public void onStart(Intent intent, int startId) {

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (listener == null) listener = new MyLocationListener();

		// Both providers feed the same listener. A minimum time of 4000 ms and a distance of 0
		// mean fixes keep arriving even when the device has not moved.
		locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 4000, 0, listener);

		locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 4000, 0, listener);
	}

	/**
	 * Returns true when location should replace currentBestLocation. A fix over two minutes newer
	 * always wins and one over two minutes older always loses, whatever their accuracy.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return true;
	    }

	    // Check whether the new location fix is newer or older
	    long				timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean				isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean				isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean				isNewer = timeDelta > 0;

	    // If newer & significantly newer, return true
	    // If older & significantly older return false
	    if (isSignificantlyNewer) {
	        return true;
	    } else if (isSignificantlyOlder) {
	        return false;
	    }

	    // Check whether the new location fix is more accurate
	    int					accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean				isLessAccurate = accuracyDelta > 0;
	    boolean				isMoreAccurate = accuracyDelta < 0;
	    boolean				isSignificantlyLessAccurate = accuracyDelta > 200;

	    // Check if the old and new location are from the same provider
	    boolean				isFromSameProvider = isSameProvider(location.getProvider(),
	            currentBestLocation.getProvider());

	    // Determine if the new location is better than the current/old one
	    if (isMoreAccurate) {
	        return true;
	    } else if (isNewer && !isLessAccurate) {
	        return true;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        return true;
	    }
	    return false;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as the same provider.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

	public class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {

			Log.i("**************************************", "Location changed");
			// While previousBestLocation is null, every fix passes and is broadcast.
			if (isBetterLocation(loc, previousBestLocation)) {
					intent.putExtra("Latitude", loc.getLatitude());
					intent.putExtra("Longitude", loc.getLongitude());
					intent.putExtra("Provider", loc.getProvider());
					sendBroadcast(intent);
					previousBestLocation = loc;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT ).show();

		}

		@Override
		public void onProviderEnabled(String provider) {
			Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("STOP_SERVICE", "DONE");
		// This must be the same listener instance registered in onStart for both providers to
		// stop.
		locationManager.removeUpdates(listener);
	}

	/**
	 * The thread is already started when returned.
	 */
	public static Thread performOnBackgroundThread(final Runnable runnable) {
		final Thread t = new Thread() {
			@Override
			public void run() {
				runnable.run();
			}
		};
		t.start();
		return t;
	}

}

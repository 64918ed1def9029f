/*
 * Runs a foreground service that, on each start command, asks the fused location provider for
 * high-accuracy updates. Each fix is rebroadcast as a package-scoped Motion.LOCATION_UPDATE intent
 * carrying the Location in extra "location". The last known location, if any, is sent first, and
 * updates then stream every one to two seconds until the service is destroyed. Each start replaces
 * the previous callback, so only the latest request's callback stays registered.
 */
package com.melmefen.slingshot.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.melmefen.slingshot.R;
import com.melmefen.slingshot.tabs.Motion;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationUpdateService extends Service {

    FusedLocationProviderClient client;
    private LocationCallback mLocationCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        // start also runs from onStartCommand, so the notification with id 1 is posted again on
        // every start request.
        start();
    }

    private void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "Channel human readable title";

            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setSmallIcon(R.drawable.icon).setContentTitle("").setContentText("").build();

            startForeground(1, notification);
        } else {
            // Before API 26 an empty Notification is passed, since no channel is needed.
            startForeground(1, new Notification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start();
        // Drops the callback from an earlier start so repeated starts do not stack update streams.
        if (mLocationCallback != null) client.removeLocationUpdates(mLocationCallback);
        client = LocationServices.getFusedLocationProviderClient(this.getApplicationContext());

        LocationRequest mLocationRequest = LocationRequest.create();
        // Updates are requested every 2000 ms but may arrive as often as every 1000 ms.
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // One result can batch several locations; each non-null one becomes its own
                // broadcast, in the order given.
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        // setPackage limits delivery to receivers in this app's package.
                        Intent intent = new Intent(Motion.LOCATION_UPDATE).setPackage(getPackageName());
                        intent.putExtra("location", location);
                        sendBroadcast(intent);
                    }
                }
            }
        };

        // The cached last location is sent right away so listeners need not wait for the first
        // fresh fix; a null result sends nothing.
        client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if(location == null) {
                    return;
                }

                Intent intent = new Intent(Motion.LOCATION_UPDATE).setPackage(getPackageName());
                intent.putExtra("location", location);
                sendBroadcast(intent);
            }
        });

        client.requestLocationUpdates(mLocationRequest, mLocationCallback, null);

        // After the process is killed, the service is not recreated until the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops updates before the service goes away so the provider stops calling the callback.
        client.removeLocationUpdates(mLocationCallback);
        super.onDestroy();
        stopForeground(true);
    }
}

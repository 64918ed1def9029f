/*
 * Builds and creates a BluetoothLeService for Robolectric tests and returns it, after wiring its
 * own binder into the application so that code which binds to it gets a connection.
 */
package com.melmefen.slingshot;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.melmefen.slingshot.ble.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Plays the part of the Android host that Robolectric leaves out: a bound service gets its binder. */
final class TestHost {
    private TestHost() {
    }

    static BluetoothLeService bindBluetoothLeService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
        // Registered on the application's shadow, a later bindService for this ComponentName
        // receives the binder from service.onBind, created with the same intent that started the
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
        return service;
    }
}

package com.norsazo.cooper.colour.capsure;

import android.util.Log;

import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDevice;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceListener;

/**
 * Logs the device's connection events; screens override what they act on.
 */
public class DefaultCapsureBluetoothDeviceListener implements CapsureBluetoothDeviceListener {

    private static final String TAG = "CapsureDevice";

    /**
     * Only logs; a screen that has to react to a lost connection overrides this.
     */
    @Override
    public void onDeviceDidDisconnect(CapsureBluetoothDevice capsureDevice) {
        Log.i(TAG, "Capsure disconnected");
    }
}

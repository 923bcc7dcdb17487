/*
 * Gives every measurement callback of the Capsure device a log-only body under the CapsureDevice
 * tag, so a subclass overrides only the events it reacts to and the rest still show in the log.
 */
package com.norsazo.cooper.colour.capsure;

import android.util.Log;

import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceMeasurementListener;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceMeasurementRecord;

/**
 * Logs the changes to the device's measurements; screens override what they act on.
 */
public class DefaultCapsureBluetoothDeviceMeasurementListener implements CapsureBluetoothDeviceMeasurementListener {

    private static final String TAG = "CapsureDevice";

    @Override
    public void onDeleteAllRecords() {
        Log.i(TAG, "All measurements deleted");
    }

    @Override
    public void onDeleteRecord(short recordIndex) {
        // The record index is logged as the device gives it; no lookup is made.
        Log.i(TAG, "Measurement " + recordIndex + " deleted");
    }

    @Override
    public void onNewColorFromNavigatorSelected(CapsureBluetoothDeviceMeasurementRecord measurementRecord) {
        // Both colour-selection events log only the record's colour name.
        Log.i(TAG, "Colour chosen on the navigator: " + measurementRecord.colorName);
    }

    @Override
    public void onNewColorFromPickerSelected(CapsureBluetoothDeviceMeasurementRecord measurementRecord) {
        Log.i(TAG, "Colour chosen on the picker: " + measurementRecord.colorName);
    }

    @Override
    public void onMeasurementComplete() {
        Log.i(TAG, "Measurement complete");
    }
}

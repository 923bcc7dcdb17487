package com.fendador.bluetooth.capsuredevice;

/**
 * Told about changes to the measurements stored on the device.
 */
public interface CapsureBluetoothDeviceMeasurementListener
{
    void onDeleteAllRecords();

    /**
     * The index of the deleted record as the device sent it, where 0 is the newest.
     */
    void onDeleteRecord(short recordIndex);

    void onNewColorFromNavigatorSelected(CapsureBluetoothDeviceMeasurementRecord measurementRecord);

    void onNewColorFromPickerSelected(CapsureBluetoothDeviceMeasurementRecord measurementRecord);

    void onMeasurementComplete();
}

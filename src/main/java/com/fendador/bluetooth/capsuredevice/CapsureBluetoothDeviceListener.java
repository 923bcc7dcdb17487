package com.fendador.bluetooth.capsuredevice;

/**
 * Told about the state of the connection to the device.
 */
public interface CapsureBluetoothDeviceListener
{
    /**
     * Called on the main thread for each MSG_BT_OFF.
     */
    void onDeviceDidDisconnect(CapsureBluetoothDevice capsureDevice);
}

package com.fendador.bluetooth.capsuredevice;

/**
 * The outcome of one command exchange with the device.
 */
public enum CapsureBluetoothDeviceCommandStatus
{
    SUCCESS,
    /**
     * Covers Bluetooth being off, no bonded device of that name, no socket, or an inactive reader.
     */
    NOT_CONNECTED,
    COMMAND_TIMEOUT,
    CONNECTION_ERROR,
    COMMAND_ERROR
}

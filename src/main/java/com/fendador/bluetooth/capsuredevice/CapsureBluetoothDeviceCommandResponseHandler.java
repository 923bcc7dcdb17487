package com.fendador.bluetooth.capsuredevice;

/**
 * Receives the outcome of each command; status holds the outcome of the latest one.
 */
public abstract class CapsureBluetoothDeviceCommandResponseHandler
{
    /**
     * Set by exchange just before reportCapsureCommunicationResponseStatus; null until the first
     * command.
     */
    public CapsureBluetoothDeviceCommandStatus status;

    public abstract void reportCapsureCommandErrorCode(CapsureBluetoothDeviceResultCode resultCode);

    public abstract void reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus status);
}

package com.fendador.bluetooth.capsuredevice;

import java.nio.ByteBuffer;

/**
 * A command frame of any code: a request the app sends, or a response the device returned.
 */
public class CapsureBluetoothDeviceGenericCommand extends CapsureBluetoothDeviceCommand
{
    /**
     * For a request, resultCode and length are not sent; toRequestBytes works out the length
     * itself.
     */
    public CapsureBluetoothDeviceGenericCommand(short commandCode, short resultCode, int length, ByteBuffer payload)
    {
        super(commandCode, resultCode, length, payload);
    }
}

package com.fendador.bluetooth.capsuredevice;

/**
 * The commands the app sends to the device; each constant holds the 16-bit code that the request
 * carries and that the device echoes in its response.
 */
public enum CapsureBluetoothDeviceCommandCode
{
    /**
     * The code of the entry a broken read queues; awaitResponse returns it whatever command is
     * waiting.
     */
    CMD_INVALID_CMD((short) 0x0000),
    CMD_GET_NUMBER_OF_RECORDS((short) 0x1101),
    CMD_GET_RECORD((short) 0x1102);

    short commandCode;

    CapsureBluetoothDeviceCommandCode(short commandCode)
    {
        this.commandCode = commandCode;
    }
}

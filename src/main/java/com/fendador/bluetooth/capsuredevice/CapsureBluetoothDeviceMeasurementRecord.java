package com.fendador.bluetooth.capsuredevice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One measurement stored on the device. Its record payload is the colour code's length as a
 * little-endian short, then the code in UTF-8.
 */
public class CapsureBluetoothDeviceMeasurementRecord
{
    /**
     * The colour code of the fandeck colour the device matched.
     */
    public String colorName;

    static CapsureBluetoothDeviceMeasurementRecord fromPayload(ByteBuffer payload)
    {
        CapsureBluetoothDeviceMeasurementRecord record = new CapsureBluetoothDeviceMeasurementRecord();
        // The mask reads the length as unsigned, so 0x8000 and above give 32768 and above rather
        // than a negative size. A length beyond the payload makes get throw
        // BufferUnderflowException.
        int nameLength = EndianSwap.swap(payload.getShort()) & 0xFFFF;
        byte[] name = new byte[nameLength];
        payload.get(name);
        record.colorName = new String(name, StandardCharsets.UTF_8);
        return record;
    }
}

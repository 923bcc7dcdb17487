/*
 * Checks two protocol helpers without a device: EndianSwap's byte reversal for short, int, long,
 * float and int arrays, and the mapping from numeric result codes back to
 * CapsureBluetoothDeviceResultCode constants.
 */
package com.fendador.bluetooth.capsuredevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CapsureProtocolValuesTest {

    @Test
    public void swapsTheByteOrderOfEachWidthWithoutSignExtension() {
        assertEquals(0x78563412, EndianSwap.swap(0x12345678));
        assertEquals((short) 0x00FF, EndianSwap.swap((short) 0xFF00));
        assertEquals(0xEFCDAB8967452301L, EndianSwap.swap(0x0123456789ABCDEFL));
        // 0xFF000000 is negative as an int, and the swap must give 0x000000FF with no sign
        // extension.
        assertEquals(0x000000FF, EndianSwap.swap(0xFF000000));
        float f = 12.5f;
        // The float swap is checked by a round trip and by its bit pattern, since the swapped bits
        // need not form a usable float.
        assertEquals(f, EndianSwap.swap(EndianSwap.swap(f)), 0f);
        assertEquals(Integer.reverseBytes(Float.floatToIntBits(f)), Float.floatToIntBits(EndianSwap.swap(f)));
        int[] values = {1, 0x01020304};
        assertArrayEquals(new int[] {0x01000000, 0x04030201}, EndianSwap.swap(values));
        // The array swap returns a new array and leaves its input unchanged.
        assertArrayEquals(new int[] {1, 0x01020304}, values);
    }

    @Test
    public void resultCodesMapBackToTheirConstantsAndUnlistedOnesToUnknownCommand() {
        for (CapsureBluetoothDeviceResultCode code : CapsureBluetoothDeviceResultCode.values()) {
            assertEquals(code, CapsureBluetoothDeviceResultCode.getEnum(code.getResultCode()));
        }
        // Codes outside the enum, including 0, map to ERROR_UNKNOWN_CMD.
        assertEquals(CapsureBluetoothDeviceResultCode.ERROR_UNKNOWN_CMD, CapsureBluetoothDeviceResultCode.getEnum(0x330C));
        assertEquals(CapsureBluetoothDeviceResultCode.ERROR_UNKNOWN_CMD, CapsureBluetoothDeviceResultCode.getEnum(0));
    }
}

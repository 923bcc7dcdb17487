package com.fendador.bluetooth.capsuredevice;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One command frame. The header (preamble, length, command code, result code) is big-endian like
 * the device's responses; the payload holds the device's little-endian values.
 */
public abstract class CapsureBluetoothDeviceCommand
{
    /**
     * Responses read by the connection thread, taken by the device's synchronous command calls.
     */
    static final BlockingQueue<CapsureBluetoothDeviceCommand> commandQueue = new LinkedBlockingQueue<CapsureBluetoothDeviceCommand>();

    /**
     * Leads every request frame and is written big-endian, as 55 AA.
     */
    static final short COMMAND_PREAMBLE = 0x55AA;

    final short commandCode;
    final short resultCode;
    /**
     * The length as read from a frame; toRequestBytes does not use it.
     */
    final int length;
    final ByteBuffer payload;

    protected CapsureBluetoothDeviceCommand(short commandCode, short resultCode, int length, ByteBuffer payload)
    {
        this.commandCode = commandCode;
        this.resultCode = resultCode;
        this.length = length;
        this.payload = payload;
    }

    /**
     * A request frame: 55 AA | length | command code | parameters, the length counting the code and
     * the parameters.
     */
    byte[] toRequestBytes()
    {
        try
        {
            // Only the bytes between position and limit are sent, and a null payload sends none.
            int parameterLength = payload == null ? 0 : payload.remaining();
            // Eight header bytes: the preamble (2), the length (4) and the command code (2).
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(8 + parameterLength);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(COMMAND_PREAMBLE);
            // For example, CMD_GET_RECORD with 2 parameter bytes gives 55 AA 00 00 00 04 11 02,
            // then the parameters.
            out.writeInt(2 + parameterLength);
            out.writeShort(commandCode);
            if (payload != null)
            {
                // Needs an array-backed buffer. array() counts from the start of the backing
                // array, hence the position offset.
                out.write(payload.array(), payload.position(), parameterLength);
            }
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            // A ByteArrayOutputStream does not throw IOException, so this is never reached.
            throw new AssertionError(e);
        }
    }
}

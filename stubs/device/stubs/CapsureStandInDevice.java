/*
 * Stand-in for the Capsure colour-measuring device, a Bluetooth hardware device that can't be had
 * here. A plain device that answers the protocol the app speaks over its RFCOMM socket: the count
 * of stored measurements, one record by index (0 = newest), and the messages it sends when a
 * measurement is taken or deleted. It is reached through Robolectric's Bluetooth shadows: it pairs
 * itself under the given name, and the socket the app opens to it is the shadows' socket.
 * Frames: 55 AA | length | command | [result] | payload, header big-endian, payload values
 * little-endian; messages 55 BB | length | code [| index].
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class CapsureStandInDevice {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final short COMMAND = 0x55AA;
    private static final short MESSAGE = 0x55BB;
    private static final short GET_NUMBER_OF_RECORDS = 0x1101;
    private static final short GET_RECORD = 0x1102;
    private static final short SUCCESS = 0x3301;
    private static final short UNKNOWN_COMMAND = 0x3302;
    private static final short INDEX_NOT_AVAILABLE = 0x3316;
    private static final short MEASUREMENT_COMPLETE = 0x4401;
    private static final short DELETE_RECORD = 0x4404;

    private final List<String> records;
    private final DataInputStream fromApp;
    private final DataOutputStream toApp;

    private CapsureStandInDevice(List<String> records, BluetoothSocket socket) {
        this.records = records;
        this.fromApp = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        this.toApp = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
    }

    /**
     * Switches Bluetooth on, pairs a device of this name holding measurements of these colour
     * codes (newest first) and starts answering on its socket. Needs BLUETOOTH_CONNECT granted.
     */
    public static CapsureStandInDevice pair(String name, String... colourCodesNewestFirst) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:0A:3C:5E:77:01");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        CapsureStandInDevice standIn = new CapsureStandInDevice(
                Collections.synchronizedList(new ArrayList<>(Arrays.asList(colourCodesNewestFirst))),
                device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE));
        Thread thread = new Thread(standIn::answer, "capsure-stand-in");
        thread.setDaemon(true);
        thread.start();
        return standIn;
    }

    /** Takes a measurement: it becomes record 0, and the device says so. */
    public void measure(String colourCode) throws IOException {
        records.add(0, colourCode);
        sendMessage(MEASUREMENT_COMPLETE, null);
    }

    /** Deletes one record on the device, which tells the app its index. */
    public void delete(int index) throws IOException {
        records.remove(index);
        sendMessage(DELETE_RECORD, (short) index);
    }

    /** Switches the device off: the connection ends. */
    public void powerOff() throws IOException {
        toApp.close();
    }

    private void answer() {
        try {
            while (true) {
                if (fromApp.readShort() != COMMAND) {
                    continue;
                }
                int length = fromApp.readInt();
                short command = fromApp.readShort();
                byte[] parameters = new byte[length - 2];
                fromApp.readFully(parameters);
                respond(command, ByteBuffer.wrap(parameters).order(ByteOrder.LITTLE_ENDIAN));
            }
        } catch (IOException closed) {
            // the app closed the connection
        }
    }

    private void respond(short command, ByteBuffer parameters) throws IOException {
        ByteBuffer payload;
        short result = SUCCESS;
        if (command == GET_NUMBER_OF_RECORDS) {
            payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(records.size());
        } else if (command == GET_RECORD) {
            int index = parameters.getShort();
            if (index >= 0 && index < records.size()) {
                byte[] code = records.get(index).getBytes(StandardCharsets.UTF_8);
                payload = ByteBuffer.allocate(2 + code.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) code.length).put(code);
            } else {
                result = INDEX_NOT_AVAILABLE;
                payload = ByteBuffer.allocate(0);
            }
        } else {
            result = UNKNOWN_COMMAND;
            payload = ByteBuffer.allocate(0);
        }
        synchronized (toApp) {
            toApp.writeShort(COMMAND);
            toApp.writeInt(4 + payload.position());
            toApp.writeShort(command);
            toApp.writeShort(result);
            toApp.write(payload.array(), 0, payload.position());
            toApp.flush();
        }
    }

    private void sendMessage(short code, Short index) throws IOException {
        synchronized (toApp) {
            toApp.writeShort(MESSAGE);
            toApp.writeInt(index == null ? 2 : 4);
            toApp.writeShort(code);
            if (index != null) {
                toApp.writeShort(index);
            }
            toApp.flush();
        }
    }
}

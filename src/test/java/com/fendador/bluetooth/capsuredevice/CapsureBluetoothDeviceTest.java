/*
 * Exercises CapsureBluetoothDevice under Robolectric against a CapsureStandInDevice paired under
 * the app's device name. The tests cover connecting, counting and reading measurement records, a
 * refused command, the byte layout of a request, and messages the paired device sends on its own.
 * One shared handler appends every result code and status it is given to reported, so a test can
 * check both what was reported and in what order. The After method disconnects after every test,
 * and awaitOnMain lets a test wait for callbacks posted to the main looper.
 */
package com.fendador.bluetooth.capsuredevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.norsazo.cooper.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.CapsureStandInDevice;

@RunWith(RobolectricTestRunner.class)
public class CapsureBluetoothDeviceTest {

    private final CapsureBluetoothDevice device = new CapsureBluetoothDevice();
    private final List<Object> reported = new ArrayList<>();
    private final CapsureBluetoothDeviceCommandResponseHandler handler = new CapsureBluetoothDeviceCommandResponseHandler() {
        @Override
        public void reportCapsureCommandErrorCode(CapsureBluetoothDeviceResultCode resultCode) {
            reported.add(resultCode);
        }

        @Override
        public void reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus status) {
            reported.add(status);
        }
    };
    private String deviceName;

    /**
     * Grants BLUETOOTH_CONNECT to the Robolectric application before each test and reads the name
     * from the app's resources, so the tests pair and connect under the same name the app uses.
     */
    @Before
    public void grantBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        deviceName = app.getString(R.string.capsureDeviceName);
    }

    @After
    public void disconnect() {
        device.disconnect();
    }

    @Test
    public void readsTheMeasurementsStoredOnThePairedDevice() throws Exception {
        // Pairs a device holding two records, in this order, before connecting.
        CapsureStandInDevice.pair(deviceName, "10YY 30/123", "30BB 45/089");
        assertEquals(CapsureBluetoothDeviceCommandStatus.SUCCESS, device.connect(deviceName));

        assertEquals(2, device.getNumberOfMeasurementRecords(handler));
        assertEquals("10YY 30/123", device.getMeasurementRecord(0, handler).colorName);
        assertEquals("30BB 45/089", device.getMeasurementRecord(1, handler).colorName);
        // The handler's status is checked after the last command, the second getMeasurementRecord.
        assertEquals(CapsureBluetoothDeviceCommandStatus.SUCCESS, handler.status);
    }

    @Test
    public void aRefusedCommandReportsTheDevicesResultCodeAndNoRecord() throws Exception {
        CapsureStandInDevice.pair(deviceName, "10YY 30/123");
        device.connect(deviceName);

        // Index 5 is past the single stored record, so the call returns null, and reported shows
        // the device's result code arriving before the COMMAND_ERROR status.
        assertNull(device.getMeasurementRecord(5, handler));
        assertEquals(CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR, handler.status);
        assertEquals(List.of(CapsureBluetoothDeviceResultCode.ERROR_INDEX_NOT_AVAILABLE,
                CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR), reported);
    }

    @Test
    public void withoutAPairedDeviceNothingConnectsAndCommandsReportNotConnected() {
        // Nothing is paired here, so connect returns NOT_CONNECTED, the record count falls back to
        // 0 and the handler's status is NOT_CONNECTED.
        assertEquals(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED, device.connect(deviceName));
        assertEquals(0, device.getNumberOfMeasurementRecords(handler));
        assertEquals(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED, handler.status);
    }

    @Test
    public void requestsHaveABigEndianHeaderAndLittleEndianParameters() {
        // swap((short) 1) gives 0x0100, which putShort writes as bytes 1, 0, so index 1 goes low
        // byte first; flip makes the two bytes readable from position 0.
        ByteBuffer index = ByteBuffer.allocate(2).putShort(EndianSwap.swap((short) 1));
        index.flip();
        byte[] request = new CapsureBluetoothDeviceGenericCommand(
                CapsureBluetoothDeviceCommandCode.CMD_GET_RECORD.commandCode, (short) 0, 0, index).toRequestBytes();
        // The request ends with the swapped index bytes 1, 0, and the bytes before them are the
        // header.
        assertArrayEquals(new byte[] {0x55, (byte) 0xAA, 0, 0, 0, 4, 0x11, 0x02, 1, 0}, request);
    }

    @Test
    public void deviceMessagesReachTheListenersOnTheMainThread() throws Exception {
        // The returned object is kept so the test can make the device measure, delete and power
        // off.
        CapsureStandInDevice standIn = CapsureStandInDevice.pair(deviceName, "10YY 30/123", "30BB 45/089");
        device.connect(deviceName);
        List<String> heard = new ArrayList<>();
        device.setMeasurementListener(new CapsureBluetoothDeviceMeasurementListener() {
            public void onDeleteAllRecords() { heard.add("all"); }
            public void onDeleteRecord(short recordIndex) { heard.add("delete " + recordIndex); }
            public void onNewColorFromNavigatorSelected(CapsureBluetoothDeviceMeasurementRecord r) { heard.add(r.colorName); }
            public void onNewColorFromPickerSelected(CapsureBluetoothDeviceMeasurementRecord r) { heard.add(r.colorName); }
            public void onMeasurementComplete() { heard.add("measured"); }
        });
        // This listener hears the device going away and adds "off".
        device.setCapsureBluetoothDeviceListener(d -> heard.add("off"));

        standIn.measure("20GY 40/200");
        standIn.delete(2);
        // measure and delete are sent one after the other, and the listener must hear them in that
        // order.
        awaitOnMain(() -> heard.size() == 2);
        assertEquals(List.of("measured", "delete 2"), heard);
        // Two records, plus one measured, minus one deleted, leaves two, with the new measurement
        // at index 0.
        assertEquals(2, device.getNumberOfMeasurementRecords(handler));
        assertEquals("20GY 40/200", device.getMeasurementRecord(0, handler).colorName);

        // After power-off the disconnect listener runs, and commands then give a count of 0 and
        // NOT_CONNECTED.
        standIn.powerOff();
        awaitOnMain(() -> heard.size() == 3);
        assertEquals("off", heard.get(2));
        assertEquals(0, device.getNumberOfMeasurementRecords(handler));
        assertEquals(CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED, handler.status);
    }

    /**
     * Polls every 10 ms for up to 5 seconds, idling the main looper each time so posted callbacks
     * run; the final assert fails the test if the condition never became true.
     */
    private static void awaitOnMain(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}

package com.fendador.bluetooth.capsuredevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The Capsure colour-measuring device, reached over a Bluetooth RFCOMM socket to the paired device
 * of the given name. Commands are synchronous: each call sends one request and waits for the
 * response that the connection thread queues. Device messages reach the listeners on the main
 * thread.
 */
public class CapsureBluetoothDevice
{
    private static final String TAG = "CapsureBluetoothDevice";

    /** The serial port profile, the service the device offers over RFCOMM. */
    static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static final long COMMAND_TIMEOUT_MILLIS = 5000;

    /** The record index of the latest MSG_DELETE_RECORD, set by the connection thread. */
    static short deletionIndex;

    private CapsureBluetoothDeviceListener deviceListener;
    private CapsureBluetoothDeviceMeasurementListener measurementListener;

    private BluetoothSocket socket;
    private OutputStream outputStream;
    private CapsureBluetoothDeviceConnectionRunnable connectionRunnable;

    private final Handler connectionHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message message)
        {
            onDeviceMessage(CapsureBluetoothDeviceMessageCode.getEnum(message.what));
        }
    };

    /** Used for the record that a new-colour message announces; failures are only logged. */
    private final CapsureBluetoothDeviceCommandResponseHandler messageResponseHandler = new CapsureBluetoothDeviceCommandResponseHandler()
    {
        @Override
        public void reportCapsureCommandErrorCode(CapsureBluetoothDeviceResultCode resultCode)
        {
        }

        @Override
        public void reportCapsureCommunicationResponseStatus(CapsureBluetoothDeviceCommandStatus status)
        {
            if (status != CapsureBluetoothDeviceCommandStatus.SUCCESS)
            {
                Log.w(TAG, "Reading the new measurement failed: " + status);
            }
        }
    };

    public CapsureBluetoothDevice()
    {
    }

    public void setCapsureBluetoothDeviceListener(CapsureBluetoothDeviceListener listener)
    {
        this.deviceListener = listener;
    }

    public void setMeasurementListener(CapsureBluetoothDeviceMeasurementListener listener)
    {
        this.measurementListener = listener;
    }

    /**
     * Connects to the bonded device with the given name (R.string.capsureDeviceName) and starts
     * reading from it. Blocks while the socket connects, so call it off the main thread.
     */
    public CapsureBluetoothDeviceCommandStatus connect(String deviceName)
    {
        disconnect();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled())
        {
            return CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
        }
        BluetoothDevice device = null;
        for (BluetoothDevice bonded : adapter.getBondedDevices())
        {
            if (deviceName.equals(bonded.getName()))
            {
                device = bonded;
            }
        }
        if (device == null)
        {
            return CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
        }
        try
        {
            BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            // Held before connecting, so that a failed connect's disconnect closes it.
            socket = newSocket;
            newSocket.connect();
            outputStream = newSocket.getOutputStream();
            connectionRunnable = new CapsureBluetoothDeviceConnectionRunnable(connectionHandler, new DataInputStream(newSocket.getInputStream()));
            Thread reader = new Thread(connectionRunnable, "CapsureConnection");
            reader.setDaemon(true);
            reader.start();
            return CapsureBluetoothDeviceCommandStatus.SUCCESS;
        }
        catch (IOException e)
        {
            Log.e(TAG, "Could not connect to " + deviceName, e);
            disconnect();
            return CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
        }
    }

    /**
     * Closes the connection; the listener then hears of the disconnection.
     */
    public void disconnect()
    {
        if (connectionRunnable != null)
        {
            connectionRunnable.deactivateRunnable();
            connectionRunnable = null;
        }
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                Log.w(TAG, "Closing the socket failed", e);
            }
            socket = null;
        }
        outputStream = null;
    }

    public int getNumberOfMeasurementRecords(CapsureBluetoothDeviceCommandResponseHandler handler)
    {
        CapsureBluetoothDeviceCommand response = exchange(CapsureBluetoothDeviceCommandCode.CMD_GET_NUMBER_OF_RECORDS, null, handler);
        if (response == null)
        {
            return 0;
        }
        return EndianSwap.swap(response.payload.getInt());
    }

    /**
     * @param index 0 is the newest record
     */
    public CapsureBluetoothDeviceMeasurementRecord getMeasurementRecord(int index, CapsureBluetoothDeviceCommandResponseHandler handler)
    {
        ByteBuffer parameters = ByteBuffer.allocate(2);
        parameters.putShort(EndianSwap.swap((short) index));
        parameters.flip();
        CapsureBluetoothDeviceCommand response = exchange(CapsureBluetoothDeviceCommandCode.CMD_GET_RECORD, parameters, handler);
        if (response == null)
        {
            return null;
        }
        return CapsureBluetoothDeviceMeasurementRecord.fromPayload(response.payload);
    }

    /**
     * Sends one request and waits for its response. Reports the outcome to the handler and returns
     * the response on success, else null. One exchange at a time, as all share the response queue.
     */
    private synchronized CapsureBluetoothDeviceCommand exchange(CapsureBluetoothDeviceCommandCode code, ByteBuffer parameters,
            CapsureBluetoothDeviceCommandResponseHandler handler)
    {
        CapsureBluetoothDeviceCommand response = null;
        CapsureBluetoothDeviceCommandStatus status;
        OutputStream out = outputStream;
        if (out == null || !CapsureBluetoothDeviceConnectionRunnable.connectionActive)
        {
            status = CapsureBluetoothDeviceCommandStatus.NOT_CONNECTED;
        }
        else
        {
            try
            {
                // Responses left from an earlier, timed-out command would be taken for this one.
                CapsureBluetoothDeviceCommand.commandQueue.clear();
                out.write(new CapsureBluetoothDeviceGenericCommand(code.commandCode, (short) 0, 0, parameters).toRequestBytes());
                out.flush();
                response = awaitResponse(code);
                if (response == null)
                {
                    status = CapsureBluetoothDeviceCommandStatus.COMMAND_TIMEOUT;
                }
                else if (response.commandCode != code.commandCode)
                {
                    status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
                }
                else if (response.resultCode != CapsureBluetoothDeviceResultCode.SUCCESS.getResultCode())
                {
                    CapsureBluetoothDeviceResultCode.logError(response.resultCode);
                    handler.reportCapsureCommandErrorCode(CapsureBluetoothDeviceResultCode.getEnum(response.resultCode));
                    status = CapsureBluetoothDeviceCommandStatus.COMMAND_ERROR;
                }
                else
                {
                    status = CapsureBluetoothDeviceCommandStatus.SUCCESS;
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "Sending " + code + " failed", e);
                status = CapsureBluetoothDeviceCommandStatus.CONNECTION_ERROR;
            }
        }
        handler.status = status;
        handler.reportCapsureCommunicationResponseStatus(status);
        return status == CapsureBluetoothDeviceCommandStatus.SUCCESS ? response : null;
    }

    /**
     * The response to the given command, the invalid-command entry that a broken read leaves, or
     * null when nothing came in time.
     */
    private static CapsureBluetoothDeviceCommand awaitResponse(CapsureBluetoothDeviceCommandCode code)
    {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(COMMAND_TIMEOUT_MILLIS);
        try
        {
            long remaining;
            while ((remaining = deadline - System.nanoTime()) > 0)
            {
                CapsureBluetoothDeviceCommand response = CapsureBluetoothDeviceCommand.commandQueue.poll(remaining, TimeUnit.NANOSECONDS);
                if (response == null
                        || response.commandCode == code.commandCode
                        || response.commandCode == CapsureBluetoothDeviceCommandCode.CMD_INVALID_CMD.commandCode)
                {
                    return response;
                }
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private void onDeviceMessage(CapsureBluetoothDeviceMessageCode code)
    {
        if (code == CapsureBluetoothDeviceMessageCode.MSG_BT_OFF)
        {
            // A new connection may already be up when an old one's end is reported.
            if (!CapsureBluetoothDeviceConnectionRunnable.connectionActive)
            {
                disconnect();
            }
            if (deviceListener != null)
            {
                deviceListener.onDeviceDidDisconnect(this);
            }
            return;
        }
        CapsureBluetoothDeviceMeasurementListener listener = measurementListener;
        if (code == null || listener == null)
        {
            return;
        }
        switch (code)
        {
            case MSG_MEASUREMENT_COMPLETE:
                listener.onMeasurementComplete();
                break;
            case MSG_NEW_COLOR_FROM_NAVIGATOR:
            case MSG_NEW_COLOR_FROM_PICKER:
                CapsureBluetoothDeviceMeasurementRecord newest = getMeasurementRecord(0, messageResponseHandler);
                if (newest == null)
                {
                    break;
                }
                if (code == CapsureBluetoothDeviceMessageCode.MSG_NEW_COLOR_FROM_NAVIGATOR)
                {
                    listener.onNewColorFromNavigatorSelected(newest);
                }
                else
                {
                    listener.onNewColorFromPickerSelected(newest);
                }
                break;
            case MSG_DELETE_RECORD:
                listener.onDeleteRecord(deletionIndex);
                break;
            case MSG_DELETE_ALL_RECORDS:
                listener.onDeleteAllRecords();
                break;
            default:
                break;
        }
    }
}

/*
 * Shows the colour measurements stored on a Capsure Bluetooth device as a list, with each stored
 * colour code resolved to a palette colour. Tapping a row either hands the colour id back to a
 * picking caller or opens a detail screen. onCreate registers a device listener, and onDestroy
 * clears it. The adapter, built in onViewCreated, registers a measurement listener and pulls
 * records through addMissingMeasurementsToColourList. That pull runs once on the main-thread
 * executor and again after each new-colour or measurement-complete event. Every device call
 * reports through one shared handler, whose status field is checked after each call, and
 * connection failures become ErrorEvents on the bus.
 */
package com.norsazo.cooper.colour.capsure;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.ErrorEvent;
import com.norsazo.cooper.NotificationEvent;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseListFragment;
import com.norsazo.cooper.base.ColourPicking;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.colour.ColourDetailFragment;
import com.norsazo.cooper.views.PaintColourView;
import com.squareup.otto.Bus;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDevice;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceCommandResponseHandler;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceCommandStatus;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceMeasurementRecord;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceResultCode;

import java.util.concurrent.Executor;

import javax.inject.Inject;

public class CapsureColoursListFragment extends BaseListFragment {

    private static final String TAG = "CapsureColoursListFragment";

    @Inject ColourDataRepository colourRepo;
    @Inject CapsureBluetoothDevice capsureDevice;
    @Inject DataLocalization dataLocalization;
    @Inject Bus bus;
    /**
     * Runs the first record load as a posted task instead of inline in the adapter constructor.
     */
    @Threading.MainThread @Inject Executor mainThreadExecutor;

    /**
     * Assigned in onViewCreated; onDestroy calls into it, so it relies on the view having been
     * created.
     */
    private CapsureColoursArrayAdapter adapter;

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_capsure_colours);
    }

    @Override
    public String getAnalyticsName() {
        return "CapsureColours";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device-level listener only reacts to disconnects, by posting a notification event.
        capsureDevice.setCapsureBluetoothDeviceListener(new DeviceListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both listeners are detached so the device stops calling back into this fragment once it
        // is destroyed.
        capsureDevice.setCapsureBluetoothDeviceListener(null);
        adapter.disconnectCapsureDevice();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_capsure_colours, container, false);
    }

    @Override
    public void onViewCreated(final View view,
            final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView emptyMessage = (TextView) view.findViewById(android.R.id.empty);
        // The adapter gets the empty-view TextView so it can swap the loading text for the "no
        // colours" text once the first load has run.
        adapter = new CapsureColoursArrayAdapter(getActivity(), emptyMessage);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(final ListView listView,
            final View view,
            final int position,
            final long id) {
        super.onListItemClick(listView, view, position, id);
        // List positions map one to one onto adapter items, so the position resolves straight to a
        // repository colour.
        CapsureColoursArrayAdapter myAdapter = (CapsureColoursArrayAdapter) getListAdapter();
        int colourId = myAdapter.getColour(position).getId();

        // In picking mode the id goes back to the caller; otherwise the detail screen is pushed
        // through the host listener.
        if (ColourPicking.shouldProvideColourResult(this)) {
            ColourPicking.onFragmentFinishedWithColourId(this, colourId);
        } else {
            ColourDetailFragment detailFragment = ColourDetailFragment.newInstance(colourId);
            listener.transitionToFragment(detailFragment);
        }
    }

    /**
     * Raw colour code from a device record, kept as the list item so codes absent from the palette
     * can still be shown.
     */
    private class ColourCode {
        public final String code;

        public ColourCode(String code) {
            this.code = code;
        }
    }

    /**
     * Holds one ColourCode per device measurement record and keeps itself in step with the device
     * through MeasurementListener.
     */
    private class CapsureColoursArrayAdapter extends ArrayAdapter<ColourCode> {

        /**
         * One handler is reused for every device call; after each call the code reads
         * handler.status to decide whether to go on.
         */
        private CapsureBluetoothDeviceCommandResponseHandler handler =
                new CapsureBluetoothDeviceCommandResponseHandler() {
                    @Override
                    public void reportCapsureCommandErrorCode(
                            final CapsureBluetoothDeviceResultCode resultCode) {
                        // Just log the error code
                        Log.e(TAG, "Unexpected Capsure command error code:  "
                                + resultCode.name());
                    }

                    @Override
                    public void reportCapsureCommunicationResponseStatus(
                            final CapsureBluetoothDeviceCommandStatus status) {
                        // SUCCESS is silent, while the four named failure statuses each post a
                        // single ErrorEvent with the connection-issue message.
                        switch (status) {
                            case SUCCESS:
                                break;
                            case NOT_CONNECTED:
                            case COMMAND_TIMEOUT:
                            case CONNECTION_ERROR:
                            case COMMAND_ERROR:
                                bus.post(new ErrorEvent(getActivity(),
                                        getString(R.string.alert_message_capsure_connection_issue)));
                                break;
                        }
                    }
                };

        /**
         * Delete events are mirrored directly on the list, while new-colour and
         * measurement-complete events trigger a re-sync with the device.
         */
        private class MeasurementListener
                extends DefaultCapsureBluetoothDeviceMeasurementListener {

            @Override
            public void onDeleteAllRecords() {
                super.onDeleteAllRecords();
                clear();
            }

            @Override
            public void onDeleteRecord(final short recordIndex) {
                super.onDeleteRecord(recordIndex);
                // The index is used as an adapter position; after the first load, device record k
                // sits at position k (see addMissingMeasurementsToColourList).
                CapsureColoursArrayAdapter.this.remove(getItem(recordIndex));
            }

            @Override
            public void onNewColorFromNavigatorSelected(
                    final CapsureBluetoothDeviceMeasurementRecord measurementRecord) {
                super.onNewColorFromNavigatorSelected(measurementRecord);
                addMissingMeasurementsToColourList();
            }

            @Override
            public void onNewColorFromPickerSelected(
                    final CapsureBluetoothDeviceMeasurementRecord measurementRecord) {
                super.onNewColorFromPickerSelected(measurementRecord);
                addMissingMeasurementsToColourList();
            }

            @Override
            public void onMeasurementComplete() {
                super.onMeasurementComplete();
                addMissingMeasurementsToColourList();
            }
        }

        public CapsureColoursArrayAdapter(final Context context,
                final TextView emptyMessage) {
            // Resource id 0 because getView inflates its own row layout.
            super(context, 0);

            emptyMessage.setText(getString(R.string.subtitle_loading_capsure_colours,
                    getString(R.string.capsureDeviceName)));

            // Once the posted load has run, the text switches to the "no colours" message, which
            // is only visible while the list is still empty.
            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    addMissingMeasurementsToColourList();
                    emptyMessage.setText(R.string.subtitle_no_capsure_colours);
                }
            });

            // Registered after the first load is queued; later device events call
            // addMissingMeasurementsToColourList again.
            capsureDevice.setMeasurementListener(new MeasurementListener());
        }

        public void disconnectCapsureDevice() {
            // Only the measurement listener is cleared here; the fragment clears the device
            // listener itself.
            capsureDevice.setMeasurementListener(null);
        }

        @Override
        public View getView(final int position,
                final View convertView,
                final ViewGroup parent) {
            // Recycled rows are reused; chip and text are reset for every position, so no stale
            // state carries over.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_capsure_colour_item, parent, false);
            }

            PaintColourView chip = (PaintColourView) view.findViewById(R.id.chip);
            TextView unavailableText = (TextView) view.findViewById(R.id.unavailable_text);

            ColourCode colourCode = getItem(position);
            Colour colour = getColour(position);

            chip.setColour(dataLocalization, colour);

            // Colour.NONE means the device code has no palette match, so the raw code is shown as
            // "not in palette" text.
            if (colour == Colour.NONE) {
                unavailableText.setText(getString(R.string.subtitle_colour_not_in_palette,
                        colourCode.code));
                unavailableText.setVisibility(View.VISIBLE);
            } else {
                unavailableText.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Does a repository lookup on every call, from getView, isEnabled and the fragment's click
         * handler alike.
         */
        public Colour getColour(final int position) {
            return colourRepo.getColourWithCode(getItem(position).code);
        }

        @Override
        public boolean isEnabled(final int position) {
            // Rows with no palette colour are disabled, so the ListView does not deliver clicks
            // for them and onListItemClick only sees real colours.
            return getColour(position) != Colour.NONE;
        }

        /**
         * Fetches only the records the list lacks. With 5 device records and 3 rows, the loop runs
         * i=2 then i=1, reading records 1 and 0 and inserting each at the top. On the first load
         * (0 rows), record N-1 is inserted first and pushed down, ending with record k at position
         * k. A count at or below the row count skips the loop.
         */
        private void addMissingMeasurementsToColourList() {
            int deviceMeasurementCount =
                    capsureDevice.getNumberOfMeasurementRecords(handler);
            // If the count cannot be read, the list stays as it is.
            if (handler.status != CapsureBluetoothDeviceCommandStatus.SUCCESS) {
                return;
            }

            for (int i = (deviceMeasurementCount - getCount()); i > 0; i--) {
                CapsureBluetoothDeviceMeasurementRecord measurement =
                        capsureDevice.getMeasurementRecord(i - 1, handler);
                if (handler.status != CapsureBluetoothDeviceCommandStatus.SUCCESS) {
                    // A failed read stops the loop with a partial list; the next call recomputes
                    // the shortfall and fetches the rest.
                    return;
                }
                insert(new ColourCode(measurement.colorName), 0);
            }
        }
    }

    /**
     * Reports a device disconnect to the user as a NotificationEvent on the bus.
     */
    private class DeviceListener extends DefaultCapsureBluetoothDeviceListener {
        @Override
        public void onDeviceDidDisconnect(final CapsureBluetoothDevice capsureDevice) {
            super.onDeviceDidDisconnect(capsureDevice);
            bus.post(new NotificationEvent(getActivity(),
                    getString(R.string.alert_title_capsure_disconnected),
                    getString(R.string.alert_message_capsure_disconnected)));
        }
    }
}

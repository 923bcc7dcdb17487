/*
 * Drives a Bluetooth connection to the Capsure device and swaps in the colours list once it is up.
 * connect checks the Android 12 connect permission, shows a connecting status, runs the blocking
 * connect on the network executor and posts the result to the main thread. There
 * onConnectionResult either shows a retry status, or hides the status panel and adds the child
 * list fragment once. The permission answer comes back through onRequestPermissionsResult, which
 * connects again or shows the failure. The connection is closed in onDestroy, and also when a
 * result arrives after the view is gone.
 */
package com.norsazo.cooper.colour.capsure;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDevice;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDeviceCommandStatus;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.infrastructure.PermissionUtils;

import java.util.List;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * Connects to the paired Capsure device (R.string.capsureDeviceName) and then shows the colours it
 * measured (CapsureColoursListFragment, which gets this fragment's arguments, so a colour result is
 * handed on). Says so when the device can't be reached, with a button to try again. Leaving the
 * screen closes the connection.
 */
public class CapsureHomeFragment extends BaseFragment {

    /**
     * Request code that ties the answer in onRequestPermissionsResult to this fragment's own
     * request.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 10007;

    @Inject
    CapsureBluetoothDevice capsureDevice;
    @Inject
    @Threading.Network
    Executor backgroundExecutor;
    @Inject
    @Threading.MainThread
    Executor mainThreadExecutor;

    /**
     * The status panel shows either connecting text with a spinner or failure text with the retry
     * button; showStatus keeps exactly one of the two visible.
     */
    private View connectionView;
    private View progressBar;
    private TextView statusView;
    private View retryButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_capsure_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        connectionView = view.findViewById(R.id.capsure_connection);
        progressBar = view.findViewById(R.id.progress_bar);
        statusView = (TextView) view.findViewById(R.id.capsure_status);
        retryButton = view.findViewById(R.id.capsure_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });

        // After a configuration change the child fragment manager restores the colours list, so
        // the status panel is hidden at once; connect still runs, since the connection is opened
        // again for each new view.
        if (getChildFragmentManager().findFragmentById(R.id.capsure_colours_frame) != null) {
            connectionView.setVisibility(View.GONE);
        }
        connect();
    }

    private void connect() {
        // Since Android 12 the app asks for the right to talk to paired devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<String> missing = PermissionUtils.filterPermissionsNotGranted(getContext(),
                    new String[] {Manifest.permission.BLUETOOTH_CONNECT});
            if (!missing.isEmpty()) {
                // Stops here; onRequestPermissionsResult calls connect again if the user grants
                // the permission.
                requestPermissions(missing.toArray(new String[0]), REQUEST_BLUETOOTH_PERMISSIONS);
                return;
            }
        }
        final String deviceName = getString(R.string.capsureDeviceName);
        showStatus(getString(R.string.subtitle_connecting_capsure, deviceName), true);
        // Connecting blocks until the socket is up.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; the status is handed to the main executor because
                // onConnectionResult touches views and fragments.
                final CapsureBluetoothDeviceCommandStatus status = capsureDevice.connect(deviceName);
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionResult(status, deviceName);
                    }
                });
            }
        });
    }

    private void onConnectionResult(CapsureBluetoothDeviceCommandStatus status, String deviceName) {
        if (getView() == null) {
            // The screen was left while connecting.
            capsureDevice.disconnect();
            return;
        }
        if (status != CapsureBluetoothDeviceCommandStatus.SUCCESS) {
            showStatus(getString(R.string.subtitle_capsure_not_connected, deviceName), false);
            return;
        }
        connectionView.setVisibility(View.GONE);
        // A list restored earlier is kept, so a retry or a reconnect never adds a second one.
        if (getChildFragmentManager().findFragmentById(R.id.capsure_colours_frame) != null) {
            return;
        }
        CapsureColoursListFragment colours = new CapsureColoursListFragment();
        if (getArguments() != null) {
            // A copy of the arguments, so the child sees the same colour-result request without
            // sharing this fragment's Bundle.
            colours.setArguments(new Bundle(getArguments()));
        }
        getChildFragmentManager().beginTransaction().replace(R.id.capsure_colours_frame, colours).commit();
    }

    private void showStatus(String status, boolean connecting) {
        connectionView.setVisibility(View.VISIBLE);
        statusView.setText(status);
        progressBar.setVisibility(connecting ? View.VISIBLE : View.GONE);
        retryButton.setVisibility(connecting ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_BLUETOOTH_PERMISSIONS) {
            return;
        }
        // Only one permission is asked for, so the first result decides; an empty result, as when
        // the request is cancelled, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            connect();
        } else {
            showStatus(getString(R.string.subtitle_capsure_not_connected, getString(R.string.capsureDeviceName)), false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the connection when the fragment goes away; a connect still running at this point
        // is closed again by onConnectionResult once it returns.
        capsureDevice.disconnect();
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_capsure_colours);
    }

    @Override
    public String getAnalyticsName() {
        return "CapsureHome";
    }
}

/*
 * Tracks whether the device has a connected active network and posts a NetworkStatusEvent on the
 * bus only when that state flips. register stores the application context, takes the current state
 * as the baseline, joins the bus and then listens for connectivity broadcasts; it must run before
 * any broadcast or producer call, since isConnected reads the stored context.
 */
package com.norsazo.cooper.infrastructure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Watches connectivity and posts a NetworkStatusEvent on the bus whenever it changes; a subscriber
 * that registers gets the current status at once.
 */
@Singleton
public class NetworkReceiver extends BroadcastReceiver {

    public static class NetworkStatusEvent {

        private final boolean connected;

        public NetworkStatusEvent(boolean connected) {
            this.connected = connected;
        }

        public boolean isConnected() {
            return connected;
        }
    }

    private final Bus bus;
    private Context context;
    private boolean lastConnected;

    @Inject
    public NetworkReceiver(Bus bus) {
        this.bus = bus;
    }

    public void register(Context context) {
        this.context = context.getApplicationContext();
        // The baseline keeps the first broadcast after registering from posting a state that has
        // not changed.
        lastConnected = isConnected();
        bus.register(this);
        this.context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = isConnected();
        // Repeated broadcasts with the same state post nothing: false then false posts no event,
        // false then true posts one.
        if (connected != lastConnected) {
            lastConnected = connected;
            bus.post(new NetworkStatusEvent(connected));
        }
    }

    @Produce
    public NetworkStatusEvent produceNetworkStatus() {
        // Otto calls this for each new subscriber, so it reads the live state rather than
        // lastConnected.
        return new NetworkStatusEvent(isConnected());
    }

    private boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

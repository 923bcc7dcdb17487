/*
 * Checks that NetworkReceiver tells bus subscribers the current connection state as soon as they
 * register. It then reports each change in state once. The helper swaps the active network, sends
 * the connectivity broadcast and drains the main looper, so each call is fully handled before the
 * next one.
 */
package com.norsazo.cooper.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    /**
     * Records the connected flag of each status event in the order it arrives.
     */
    private final List<Boolean> statuses = new ArrayList<>();

    @Subscribe
    public void networkStatusUpdated(NetworkReceiver.NetworkStatusEvent event) {
        statuses.add(event.isConnected());
    }

    @Test
    public void subscribersGetTheStatusOnRegisteringAndEachChangeOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // ThreadEnforcer.ANY lets the bus accept registration and posts from any thread. The
        // default Bus enforces the main thread.
        Bus bus = new Bus(ThreadEnforcer.ANY);
        new NetworkReceiver(bus).register(app);

        // Registering alone adds true to the list, so the receiver hands the current state to each
        // new subscriber.
        bus.register(this);
        assertEquals(List.of(true), statuses);

        setConnected(app, false);
        // The second disconnect repeats the state and adds nothing. That is why three calls give
        // three entries, with one false.
        setConnected(app, false);
        setConnected(app, true);
        assertEquals(List.of(true, false, true), statuses);
    }

    /**
     * Marks a Wi-Fi network as the active one, connected or disconnected, then sends
     * CONNECTIVITY_ACTION. Idling the main looper delivers the broadcast before the method
     * returns.
     */
    private static void setConnected(Application app, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Checks how notification and error events travel over an Otto bus. The first test registers the
 * test object itself as subscriber on a private bus that allows any thread, posts a notification
 * and an error, and inspects what arrives; the second posts an error on the application's own bus
 * and looks for the dialog it brings.
 */
package com.norsazo.cooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationEventTest {

    /**
     * Events taken by the subscriber method, in the order they were posted.
     */
    private final List<NotificationEvent> received = new ArrayList<>();

    // as CooperApplication subscribes
    @Subscribe
    public void onNotificationEvent(NotificationEvent event) {
        received.add(event);
    }

    @Test
    public void errorsReachTheNotificationSubscriberWithTheirOwnTitleAndIcon() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Bus bus = new Bus(ThreadEnforcer.ANY);
        bus.register(this);

        // Posting here delivers on the calling thread, so both events are in the list by the
        // assertions; the ErrorEvent reaches the NotificationEvent handler, which counts it as the
        // second entry.
        bus.post(new NotificationEvent(activity, null, "Logged in"));
        bus.post(new ErrorEvent(activity, "No connection"));

        assertEquals(2, received.size());
        assertEquals(android.R.drawable.ic_dialog_info, received.get(0).getIconRes());
        NotificationEvent error = received.get(1);
        assertEquals("No connection", error.message);
        assertEquals(activity.getString(R.string.alert_title_error), error.title);
        assertEquals(android.R.drawable.ic_dialog_alert, error.getIconRes());
    }

    @Test
    public void anErrorPostedOnTheAppsBusShowsItsDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ((CooperApplication) RuntimeEnvironment.getApplication()).bus.post(new ErrorEvent(activity, "No connection"));
        // Runs the work queued on the main thread, such as showing the dialog, before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No connection", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
    }
}

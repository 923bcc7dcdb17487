package com.norsazo.cooper;

import android.content.Context;

/**
 * A notification of a failure. As a NotificationEvent it reaches the same subscribers, shown with
 * an error title and the alert icon.
 */
public class ErrorEvent extends NotificationEvent {

    public ErrorEvent(Context context, String message) {
        // The context is used only to look up the title; the icon comes from getIconRes.
        super(context, context.getString(R.string.alert_title_error), message);
    }

    @Override
    public int getIconRes() {
        return android.R.drawable.ic_dialog_alert;
    }
}

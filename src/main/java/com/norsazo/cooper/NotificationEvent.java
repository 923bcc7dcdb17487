package com.norsazo.cooper;

import android.content.Context;

/**
 * Bus event asking for a dialog with a title (may be null) and a message. CooperApplication shows
 * it on the event's context, which must be able to show dialogs (an activity).
 */
public class NotificationEvent {

    public final Context context;
    public final String title;
    public final String message;

    public NotificationEvent(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    public int getIconRes() {
        return android.R.drawable.ic_dialog_info;
    }
}

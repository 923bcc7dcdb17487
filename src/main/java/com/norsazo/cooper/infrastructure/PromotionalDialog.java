/*
 * Decides whether to show a promotional alert and shows it, with its text, dates and link all
 * taken from string resources. shouldDisplay requires a non-empty message, a current time inside
 * the promotion window and a stored reminder date already in the past. display builds a
 * three-button dialog. Accept opens the promotion link, the negative button puts the reminder off
 * indefinitely and the neutral button puts it off by one day. The reminder is kept in private
 * shared preferences under a key built from the title and message, so changing either text starts
 * fresh. display does not check shouldDisplay itself; callers check it first.
 */
package com.norsazo.cooper.infrastructure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.norsazo.cooper.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 *  This class holds all settings for the promotional dialog.
 * */

public abstract class PromotionalDialog {

    private static final String TAG = PromotionalDialog.class.getSimpleName();
    private static final String PREFERENCES = "PromotionalDialogPreferences";
    private static final String PREF_REMINDER_DATE_PREFIX = "ReminderDate_";
    /**
     * Format of the promoStartDate and promoEndDate resources, parsed with Locale.US so the device
     * locale cannot change parsing.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public static boolean shouldDisplay(Context context) {
        // The checks short-circuit left to right, so an empty message turns the promotion off
        // without parsing dates or reading preferences.
        return context.getString(R.string.promoMessage).length() > 0
                && promotionIsInDate(context)
                && reminderDateIsValid(context);
    }

    //Default the reminderDate to 0 that results in it automatically 'before' the current DateTime
    private static boolean reminderDateIsValid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        Date reminderDate = new Date(prefs.getLong(getPreferencesKey(context), 0));
        Log.i(TAG, "Using preference key: " + getPreferencesKey(context));
        Log.i(TAG, "Reminder date set: " + reminderDate.toString());
        // Strictly before now: a reminder set to Long.MAX_VALUE milliseconds never passes, while a
        // key that was never written reads as 0 and always passes.
        return reminderDate.before(new Date());
    }

    private static boolean promotionIsInDate(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        try {
            Date currentDate = Calendar.getInstance().getTime();
            Date promoStartDate = sdf.parse(context.getString(R.string.promoStartDate));
            Calendar promoEndCalendar = Calendar.getInstance();
            promoEndCalendar.setTime(sdf.parse(context.getString(R.string.promoEndDate)));
            promoEndCalendar.add(Calendar.DATE, 1); // Include the whole end day
            Date promoEndDate = promoEndCalendar.getTime();
            // Both bounds are inclusive: an end day D parses as midnight starting D, and the added
            // day moves it to midnight ending D, so the whole of D counts.
            return !currentDate.before(promoStartDate) && !currentDate.after(promoEndDate);
        } catch (ParseException e) {
            // An unparseable start or end date keeps the promotion hidden.
            Log.e(TAG, "Promotion date range invalid.");
        }
        return false;
    }

    public static void display(final Context context) {
        // Apply custom title on promotional dialogs
        AlertDialog.Builder builder = AlertDialogs.newCustomTitleBuilder(context, context.getString(R.string.promoTitle), 0);
        builder.setMessage(context.getString(R.string.promoMessage));
        // Accepting stores no reminder, so the dialog can appear again the next time shouldDisplay
        // is checked.
        builder.setPositiveButton(context.getString(R.string.promoAcceptText),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int id) {
                // Opened by whatever app handles ACTION_VIEW for this URI.
                Uri uri = Uri.parse(context.getString(R.string.promoURL));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(browserIntent);
            }
        });

        builder.setNegativeButton(context.getString(R.string.button_promo_negative),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int id) {
                        // A date at Long.MAX_VALUE milliseconds is never before now, so this title
                        // and message pair is suppressed permanently.
                        setReminderDate(new Date(Long.MAX_VALUE), context);
                    }
                });

        builder.setNeutralButton(context.getString(R.string.button_promo_neutral),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int id) {
                        Calendar reminderDateCalendar = Calendar.getInstance();
                        // Adds one day to the current time, so the dialog returns at the same time
                        // of day tomorrow, not at midnight.
                        reminderDateCalendar.add(Calendar.DATE, 1);
                        setReminderDate(reminderDateCalendar.getTime(), context);
                    }
                });
        // The dialog must already be showing for findViewById to find the message view below.
        AlertDialog promotionDialog = builder.show();

        // Center text in displayed dialog
        final TextView alertDialogText = (TextView) promotionDialog
                .findViewById(android.R.id.message);
        alertDialogText.setGravity(Gravity.CENTER);

        promotionDialog.show();
    }

    /**
     * Stored as epoch milliseconds under the current promotion's key, replacing any earlier value.
     */
    public static void setReminderDate(Date reminderDate, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putLong(getPreferencesKey(context), reminderDate.getTime()).apply();
    }

    // Promotion dialog preferences are cached for the specific promotion.
    // By adding the message's hashcode, a new promotion is presented if the message is updated without updating the title.
    private static String getPreferencesKey(Context context) {
        Integer titleHash = context.getString(R.string.promoTitle).hashCode();
        Integer contentHash = context.getString(R.string.promoMessage).hashCode();
        // For example, the key is "ReminderDate_" followed by the title hash, an underscore and
        // the message hash, so editing either text yields a new key with no stored reminder.
        return PREF_REMINDER_DATE_PREFIX + titleHash + "_" + contentHash;
    }
}

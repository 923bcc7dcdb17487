package com.norsazo.cooper.infrastructure;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.norsazo.cooper.R;

/**
 * Builders for the app's alert dialogs, in the app's dialog theme.
 */
public final class AlertDialogs {

    private AlertDialogs() {
    }

    public static AlertDialog.Builder newThemedBuilder(Context context) {
        // Every dialog of the app starts from R.style.DialogTheme.
        return new AlertDialog.Builder(context, R.style.DialogTheme);
    }

    /**
     * A title row with the icon before the title; iconRes 0 means no icon. With neither a title nor
     * an icon the dialog has no title row.
     */
    public static AlertDialog.Builder newCustomTitleBuilder(Context context, String title, int iconRes) {
        AlertDialog.Builder builder = newThemedBuilder(context);
        if (title != null || iconRes != 0) {
            // The builder's context carries the dialog theme, so the title view is styled like the
            // dialog rather than like the activity.
            Context themed = builder.getContext();
            int padding = themed.getResources().getDimensionPixelSize(R.dimen.dialog_title_padding);
            TextView titleView = new TextView(themed);
            titleView.setTextAppearance(themed, android.R.style.TextAppearance_Large);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setPadding(padding, padding, padding, padding);
            titleView.setCompoundDrawablePadding(padding);
            // An iconRes of 0 sets no drawable.
            titleView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            // The title may be null when there is an icon, which leaves an icon-only title row.
            titleView.setText(title);
            builder.setCustomTitle(titleView);
        }
        return builder;
    }
}

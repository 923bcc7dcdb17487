package com.norsazo.cooper.base;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import com.norsazo.cooper.CooperApplication;

/**
 * The dialog fragment the app's dialogs extend: injects itself from the application's object graph
 * when it attaches.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onAttach(Context context) {
        CooperApplication.get(context).inject(this);
        super.onAttach(context);
    }

    /**
     * The dialog's name in analytics; null for none.
     */
    public abstract String getAnalyticsName();
}

/*
 * Keeps at most one indeterminate, non-cancelable progress dialog per manager. Repeated show calls
 * reuse it, and hide drops it.
 */
package com.norsazo.cooper;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.common.base.Preconditions;

public class ProgressDialogManager {

    private Context context;
    private ProgressDialog progressDialog;


    public ProgressDialogManager(Context context){
        this.context = Preconditions.checkNotNull(context, "Context cannot be null");
    }

    public void hide() {
        if (progressDialog != null) {
            progressDialog.hide();
        }
        // Cleared even when nothing was shown, so the next show always builds a new dialog.
        progressDialog = null;
    }

    public void show(String message) {
        // A second show on the same dialog only swaps its message and does not call show again. A
        // null message shows empty text.
        boolean isNewInstance = progressDialog == null;

        if (isNewInstance) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message == null ? "" : message);

        if (isNewInstance) {
            progressDialog.show();
        }
    }
}

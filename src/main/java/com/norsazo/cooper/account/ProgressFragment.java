/*
 * Gives subclass fragments a progress dialog tied to attachment: the manager is made on attach for
 * the host activity, and on detach it is hidden and dropped. Calls to show or hide while detached
 * do nothing because of the null checks.
 */
package com.norsazo.cooper.account;

import android.app.Activity;

import com.norsazo.cooper.ProgressDialogManager;
import com.norsazo.cooper.base.BaseFragment;

public abstract class ProgressFragment extends BaseFragment {

    private ProgressDialogManager progressManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        progressManager = new ProgressDialogManager(activity);
    }

    @Override
    public void onDetach() {
        // Hidden before the manager is dropped so no dialog stays up after detach.
        hideProgress();
        super.onDetach();
        progressManager = null;
    }

    protected void hideProgress() {
        if (progressManager == null) {
            return;
        }
        progressManager.hide();
    }

    protected void showProgress(String message) {
        if (progressManager == null) {
            return;
        }
        progressManager.show(message);
    }
}

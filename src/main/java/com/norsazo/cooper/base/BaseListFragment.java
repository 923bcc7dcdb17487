package com.norsazo.cooper.base;

import android.content.Context;

import androidx.fragment.app.ListFragment;

import com.norsazo.cooper.CooperApplication;

/**
 * {@link BaseFragment} for screens that are a list (androidx ListFragment).
 */
public abstract class BaseListFragment extends ListFragment implements CooperFragment {

    protected CooperFragmentListener listener = CooperFragmentUtils.DUMMY_LISTENER;

    @Override
    public void onAttach(Context context) {
        CooperApplication.get(context).inject(this);
        super.onAttach(context);
        CooperFragmentUtils.onAttach(this, getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        CooperFragmentUtils.onDetach(this);
    }

    @Override
    public void setListener(CooperFragmentListener listener) {
        this.listener = listener;
    }

    public abstract String getTitle();

    public abstract String getAnalyticsName();

    protected void updateMenuIcons() {
        CooperFragmentUtils.updateMenuIcons(this);
    }
}

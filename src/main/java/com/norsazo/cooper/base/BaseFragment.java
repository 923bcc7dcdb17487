package com.norsazo.cooper.base;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.CooperApplication;
import com.norsazo.cooper.R;

/**
 * The fragment most screens extend: injects itself from the application's object graph when it
 * attaches, and reaches its host through {@link #listener}.
 */
public abstract class BaseFragment extends Fragment implements CooperFragment {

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

    /**
     * The title the host shows while this fragment is on top.
     */
    public abstract String getTitle();

    /**
     * The screen's name in analytics; null for none.
     */
    public abstract String getAnalyticsName();

    /**
     * Has the host's options menu drawn again (e.g. after the basket changed).
     */
    protected void updateMenuIcons() {
        CooperFragmentUtils.updateMenuIcons(this);
    }

    /**
     * Hides the entries of the global menu (search, saved items, order items) while this fragment
     * shows.
     */
    protected void hideBaseMenuItems(Menu menu) {
        for (int id : new int[] {R.id.menu_search, R.id.menu_saveditems, R.id.menu_orderitems}) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }
}

package com.norsazo.cooper.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.norsazo.cooper.R;

/**
 * {@link BaseFragment} for screens that show a grid: the view with id R.id.gridView in the layout
 * the subclass inflates.
 */
public abstract class BaseGridFragment extends BaseFragment {

    private GridView gridView;
    private ListAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onGridItemClick((GridView) parent, view, position, id);
            }
        });
    }

    @Override
    public void onDestroyView() {
        gridView = null;
        super.onDestroyView();
    }

    public GridView getGridView() {
        return gridView;
    }

    /**
     * Also kept for a grid that is made later.
     */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (gridView != null) {
            gridView.setAdapter(adapter);
        }
    }

    public void onGridItemClick(GridView grid, View view, int position, long id) {
    }
}

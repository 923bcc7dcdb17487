/*
 * Shows a grid of products from an adapter supplied by the caller, and opens a product's details
 * when a cell is tapped. The adapter must be set through newInstance or setAdapter before the view
 * is created, because onViewCreated binds it to the grid and setName and setNameAndId write
 * through it. A tap is passed to the hosting listener as a move to a details fragment that has no
 * colour or save buttons, and dismiss asks the same listener to finish this fragment.
 */
package com.norsazo.cooper.project.overview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.product.ProductDetailsFragment;
import com.norsazo.cooper.product.ProductGridAdapter;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;

import javax.inject.Inject;

public class SurfaceProductGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @Inject
    ColourDataRepository colourRepo;
    @Inject
    ProductRepository productRepo;
    private SurfaceProductGridAdapter adapter;
    private GridView gridView;

    @Override
    public String getTitle() {
        return getString(R.string.title_filters_dialog_surface_grid);
    }

    /**
     * Builds the fragment with its adapter already attached, so onViewCreated has something to
     * bind to the grid.
     */
    public static SurfaceProductGridFragment newInstance(SurfaceProductGridAdapter adapter) {
        SurfaceProductGridFragment instance = new SurfaceProductGridFragment();
        instance.setAdapter(adapter);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity's inflater rather than the one passed in; attachToRoot is
        // false because the fragment manager adds the returned view to the container itself.
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_surfaces_product_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment handles clicks itself, and the grid is backed by the adapter given at
        // construction.
        gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(getAdapter());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the base class's menu items instead of calling super.
        hideBaseMenuItems(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same adapter the grid displays, so this is the product in the
        // tapped cell.
        Product product = getAdapter().getItem(position);
        // listener comes from the base class.
        listener.transitionToFragment(
                ProductDetailsFragment.newInstanceWithoutColourAndSaveButtons(product.getProductCode()));
    }

    /**
     * Returned as ProductGridAdapter, which the assignment shows is a supertype of
     * SurfaceProductGridAdapter.
     */
    private ProductGridAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(SurfaceProductGridAdapter adapter) {
        this.adapter = adapter;
    }

    public void setName(String name) {
        adapter.setName(name);
        // Changing only the name clears any surface being edited.
        adapter.setEditingSurface(null);
    }

    public void dismiss() {
        listener.onFragmentFinished();
    }

    public void setNameAndId(String name, Long id) {
        // setName runs first because it nulls the editing surface; in the reverse order the id
        // would be wiped straight away.
        setName(name);
        adapter.setEditingSurface(id);
    }

    @Override
    public String getAnalyticsName() {
        return "SurfaceFilterGrid";
    }
}

/*
 * Shows one level of the product category tree as a list and moves deeper when a row is clicked. A
 * category id travels in the fragment arguments to onCreate, which resolves it through the
 * injected repository into categoryRoot. onViewCreated and getTitle both read categoryRoot, so
 * they rely on onCreate having run first. Clicking a category opens another instance of this
 * fragment for its sub-categories, or a product grid when it has none.
 */
package com.norsazo.cooper.product;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.product.CategoryEntry;
import com.norsazo.product.ProductRepository;

import javax.inject.Inject;

/**
 * Displays a list of products organised by category / sub-category
 */
public class ProductCategoryListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "ProductCategoryListFragment";
    private CategoryEntry categoryRoot;

    @Inject
    ProductRepository productRepo;


    @Override
    public String getTitle() {

        // The top-level category, or one without a name, gets the generic list title; deeper named
        // categories use their own name.
        if (categoryRoot.isTopLevelCategory() || categoryRoot.getName() == null) {
            return getString(R.string.title_activity_product_category_list);
        } else {
            return categoryRoot.getName();
        }
    }



    /**
     * The id goes in the arguments bundle, which Android keeps when it recreates the fragment;
     * onCreate reads it back under the same key.
     */
    private static ProductCategoryListFragment newInstance(String categoryId) {

        ProductCategoryListFragment fragment = new ProductCategoryListFragment();

        Bundle args = new Bundle();
        args.putString("com.norsazo.cooper.CATEGORY", categoryId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String identifier = null;

        // Without arguments the identifier stays null and is passed to getCategoryById unchanged.
        if (args != null) {
            identifier = args.getString("com.norsazo.cooper.CATEGORY");
        }

        categoryRoot = productRepo.getCategoryById(identifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_product_category, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        ListView listView = (ListView) view.findViewById(R.id.list_view);
        ProductCategoryListAdapter adapter = new ProductCategoryListAdapter(getActivity(), categoryRoot, productRepo);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ProductCategoryListAdapter adapter = (ProductCategoryListAdapter) parent.getAdapter();
        // The adapter disables its header and footer rows, so clicks only arrive for category
        // rows, and the entry here is not null.
        CategoryEntry categoryEntry = adapter.getCategoryEntry(position);

        BaseFragment next;
        // A category with sub-categories always opens another category list, even when it also
        // holds products; a leaf opens the grid for its name.
        if (categoryEntry.hasSubCategories()) {
            if (categoryEntry.hasProducts()) {
                Log.w(TAG, "Category '" + categoryEntry.getName() + "' contains both products and sub-categories - the products will not be displayed.");
            }
            next = ProductCategoryListFragment.newInstance(categoryEntry.getUniqueID());
        } else {
            next = ProductGridFragment.newInstance(categoryEntry.getName(), false);
        }

        listener.transitionToFragment(next);
    }

    @Override
    public String getAnalyticsName() {
        return "ProductCategoryList";
    }
}

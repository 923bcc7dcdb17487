/*
 * Shows the product filter wizard and the product list. They share one combined list when the
 * layout has composite_list_view and use two separate lists otherwise. Adapters live in fields and
 * are built only once, so they survive view recreation. Tapping a product row opens its details,
 * and the fragment applies filter changes to the product adapter itself only in the two-list
 * layout.
 */
package com.norsazo.cooper.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norsazo.base.ProductFiltersRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.ProductFilters;
import com.norsazo.product.CategoryEntry;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;

import java.util.Set;

import javax.inject.Inject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FilterProductsFragment extends BaseFragment
        implements FilterProductsFiltersAdapter.ProductFiltersListener {

    /**
     * Both repositories must be injected before onViewCreated runs, since the adapters are built
     * there.
     */
    @Inject ProductRepository productRepo;
    @Inject @ProductFilters.ProductWizard ProductFiltersRepository productFilterRepo;

    private FilterProductsCompositeAdapter compositeAdapter;

    private FilterProductsProductsAdapter productAdapter;

    private FilterProductsFiltersAdapter filtersAdapter;

    public static FilterProductsFragment newInstance() {
        return new FilterProductsFragment();
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_fragment_filter_products);
    }

    @Override
    public String getAnalyticsName() {
        return "FilterProducts";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_products, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        StickyListHeadersListView compositeList = (StickyListHeadersListView) view
                .findViewById(R.id.composite_list_view);

        // Which layout was inflated decides between the combined list and two separate lists.
        if (compositeList != null) {
            // Single list combining filters and products
            if (compositeAdapter == null) {
                // This adapter feeds filter changes to its own product adapter, so productAdapter
                // stays null in this layout.
                compositeAdapter = new FilterProductsCompositeAdapter(getActivity(), this, productRepo, productFilterRepo);
            }
            compositeList.setAdapter(compositeAdapter);
            // The progress bar is shown while the adapter has no rows.
            compositeList.setEmptyView(view.findViewById(R.id.progress_bar));

            compositeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The cast relies on the composite adapter enabling only ProductListItem rows,
                    // so only those can be clicked.
                    Product p = ((ProductListItem) compositeAdapter.getItem(i)).getProduct();
                    showProductDetails(p);
                }
            });

        } else {
            // Separate lists for filters and products
            if (productAdapter == null) {
                productAdapter = new FilterProductsProductsAdapter(getActivity(), productRepo);
            }
            StickyListHeadersListView productsListView = (StickyListHeadersListView) view
                    .findViewById(R.id.products_list_view);
            productsListView.setAdapter(productAdapter);
            productsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Product p = productAdapter.getItem(i).getProduct();
                    showProductDetails(p);
                }
            });

            if (filtersAdapter == null) {
                // Built after productAdapter, because this constructor calls
                // onFiltersChanged(null) on the fragment, and that call needs productAdapter set
                // to reach filterProducts.
                filtersAdapter = new FilterProductsFiltersAdapter(getActivity(), this, productFilterRepo);
            }

            ListView filtersListView = (ListView) view.findViewById(R.id.filters_list_view);
            filtersListView.setAdapter(filtersAdapter);
        }
    }

    private void showProductDetails(Product product) {
        // The details screen is keyed only by the product code.
        listener.transitionToFragment(ProductDetailsFragment.newInstance(product.getProductCode()));
    }

    /**
     * Question progress events need no action here.
     */
    @Override
    public void onAnswerFilterQuestion(CategoryEntry category) {
    }

    @Override
    public void onAnsweredAllFilterQuestions() {
    }

    @Override
    public void onFiltersChanged(Set<String> filteredProductIds) {
        // productAdapter is null in the combined layout, where the composite adapter applies
        // filters itself.
        if (productAdapter != null) {
            // Only set up when filters and products are shown in separate lists
            productAdapter.filterProducts(filteredProductIds);
        }
    }
}

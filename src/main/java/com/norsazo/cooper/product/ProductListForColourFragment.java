/*
 * Shows a swatch for one paint colour above a nested ProductListFragment that lists products for
 * that colour. The colour travels as an id in the arguments and is looked up again from the colour
 * repository when the view is built. That same Colour object goes to the swatch and to the child
 * list. This fragment adds the child only when the child fragment manager does not already hold
 * one, and it passes menu creation on to the child.
 */
package com.norsazo.cooper.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.views.PaintColourView;

import javax.inject.Inject;

public class ProductListForColourFragment extends BaseFragment {

  @Inject
  ColourDataRepository colourRepository;

  @Inject
  DataLocalization dataLocalization;

  /**
   * Set to -1 when the arguments carry no id; that value goes unchanged to the repository lookup.
   */
  private int colourId;

  private ProductListFragment productListFragment;

  @Override
  public String getTitle() {
    return getString(R.string.title_activity_product_list);
  }

  /**
   * Only the colour id goes into the arguments; headerString is not stored.
   */
  public static ProductListForColourFragment newInstance(Colour colour, String headerString) {
    ProductListForColourFragment myFragment = new ProductListForColourFragment();

    Bundle args = new Bundle();
    args.putInt("com.norsazo.cooper.COLOUR_ID", colour.getId());
    myFragment.setArguments(args);

    return myFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    Bundle args = getArguments();
    if (args != null) {
      colourId = args.getInt("com.norsazo.cooper.COLOUR_ID", -1);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_product_list_for_colour, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    PaintColourView paintColourView = view.findViewById(R.id.paintColourView);

    Colour colour = colourRepository.getColourWithId(colourId);

    paintColourView.setColour(dataLocalization, colour);

    // Attach the ProductListFragment
    productListFragment = (ProductListFragment)getChildFragmentManager().findFragmentById(R.id.product_list_frame);

    // After recreation the child fragment manager restores the earlier child, so a new list is
    // added only the first time; adding another would stack two lists in the frame.
    if (productListFragment == null) {
      productListFragment = ProductListFragment.newInstance(colour, null);
      getChildFragmentManager().beginTransaction().add(R.id.product_list_frame, productListFragment).commit();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // Stays null until onViewCreated has found or added the child; until then only this fragment's
    // own menu is built.
    if (productListFragment != null) {
      productListFragment.onCreateOptionsMenu(menu, inflater);
    }
  }

  /**
   * Returns null rather than a name like the other product screens.
   */
  @Override
  public String getAnalyticsName() {
    return null;
  }
}

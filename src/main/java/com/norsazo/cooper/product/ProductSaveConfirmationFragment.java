/*
 * Confirms saving a product in a colour, showing the product's pack shot, name, colour swatch and
 * a paint estimate from the shared PaintCalculator. The product code and colour id arrive in
 * arguments built by createArgsBundle and are resolved from the repositories when the view is
 * created. The calculator is reset to this product and colour unless it already holds them, so an
 * estimate made in PaintCalculatorActivity survives the return trip and appears in onResume.
 * Saving stores the product, the colour and any metric quantity, then tells the host the fragment
 * has finished.
 */
package com.norsazo.cooper.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.NotificationEvent;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.ProductImageTransform;
import com.norsazo.cooper.infrastructure.Uris;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.paintcalculator.PaintCalculator;
import com.norsazo.cooper.paintcalculator.PaintCalculatorActivity;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import java.util.EnumSet;
import java.util.Locale;

import javax.inject.Inject;

public class ProductSaveConfirmationFragment extends BaseFragment {

  @Inject
  ProductRepository productRepo;

  @Inject
  ColourDataRepository colourRepo;

  @Inject
  SavedItemsRepository savedItemsRepository;

  @Inject
  Bus bus;

  @Inject
  DataLocalization dataLocalization;

  @Inject
  PaintCalculator paintCalculator;

  private String productCode;
  private int colourId;
  private Product product;
  private Colour colour;

  /**
   * Callers set this Bundle as the fragment's arguments; onCreate reads the same two keys back.
   */
  public static Bundle createArgsBundle(String productCode, int colourId) {
    Bundle args = new Bundle();
    args.putString("com.norsazo.cooper.PRODUCT_CODE", productCode);
    args.putInt("com.norsazo.cooper.COLOUR_ID", colourId);
    return args;
  }

  @Override
  public String getTitle() {
    return getString(R.string.title_activity_product_save_confirmation);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      productCode = args.getString("com.norsazo.cooper.PRODUCT_CODE");
      // Set to -1 when the arguments carry no colour id.
      colourId = args.getInt("com.norsazo.cooper.COLOUR_ID", -1);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_product_save_confirmation, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Requests only the name and the three pack-shot URLs, which are the only attributes this
    // screen reads.
    product = productRepo.getProductByCode(
      productCode,
      EnumSet.of(
        Product.Attribute.PRODUCT_NAME,
        Product.Attribute.LARGE_PACKSHOT_URL,
        Product.Attribute.MEDIUM_PACKSHOT_URL,
        Product.Attribute.SMALL_PACKSHOT_URL));

    colour = colourRepo.getColourWithId(colourId);

    ImageView productImage = (ImageView)view.findViewById(R.id.productImage);
    TextView productNameView = (TextView)view.findViewById(R.id.productName);
    PaintColourView productColour = (PaintColourView)view.findViewById(R.id.productColour);

    view.findViewById(R.id.button_confirm_save)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onSaveChanges();
          }
        });
    view.findViewById(R.id.button_start_paint_calculator)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onStartPaintCalculator();
          }
        });
    view.findViewById(R.id.button_product_recommendation)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onShowPrimerInformation();
          }
        });


    // Resets the calculator when it has no colour or product, or holds a different one. For
    // example, coming back from the calculator with the same ids keeps the surfaces entered there,
    // while a different product code clears them. The null checks come first so getId and
    // getProductCode are never called on null.
    if (paintCalculator.colour == null ||
        paintCalculator.product == null ||
        paintCalculator.colour.getId() != colour.getId() ||
        !paintCalculator.product.getProductCode().equals(product.getProductCode())) {
      paintCalculator.clearSurfaces();
      paintCalculator.colour = colour;
      paintCalculator.product = product;
    }

    String packShotUrl = product.getPackShotUrl(Product.PackShotPreference.PREFER_MEDIUM);

    Picasso.get()
        .load(Uris.getUriFromUrl(packShotUrl))
        .placeholder(R.drawable.product_placeholder)
        .transform(new ProductImageTransform(productImage.getLayoutParams().width,
                                             productImage.getLayoutParams().height,
                                             false,
                                             getResources()))
        .into(productImage);

    productNameView.setText(product.getAttributeValue(Product.Attribute.PRODUCT_NAME));
    // Compares against the shared Colour.NONE instance by identity; with no colour, the swatch is
    // removed from the layout.
    if (colour != Colour.NONE) {
      productColour.setColour(dataLocalization, colour);
    } else {
      productColour.setVisibility(View.GONE);
    }

    // An empty primer message turns the recommendation button off through resources alone.
    if (getString(R.string.alert_message_primer_info).length() == 0) {
      View button = view.findViewById(R.id.button_product_recommendation);
      button.setVisibility(View.GONE);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    TextView estimatedQuantityLabel = getView().findViewById(R.id.estimated_quantity_label);
    // Runs on every resume, including the return from PaintCalculatorActivity, so the label shows
    // the latest quantity. For example, 2.46 formats as "2.5" followed by the unit string, using
    // the default locale's decimal separator.
    if (paintCalculator.getPaintQuantity() > 0) {
      String quantity = String.format(Locale.getDefault(),
                                      "%.1f%s",
                                      paintCalculator.getPaintQuantity(),
                                      getString(R.string.paintCalculatorVolumeQuantityUnits));
      estimatedQuantityLabel.setText(getString(R.string.paint_calc_estimated_quantity, quantity));
      estimatedQuantityLabel.setVisibility(View.VISIBLE);
    } else {
      estimatedQuantityLabel.setVisibility(View.GONE);
    }
  }

  private void onSaveChanges() {
    SavedItemsRepository.ProductWithColour savedItem =
        new SavedItemsRepository.ProductWithColour(product.getProductCode());

    savedItem.colour = this.colour;
    // Leaves volume unset when there is no estimate, and stores the metric figure rather than the
    // displayed one.
    if (paintCalculator.getPaintQuantity() > 0) {
      savedItem.volume = paintCalculator.getMetricPaintQuantity();
    }

    savedItemsRepository.saveItem(savedItem);

    updateMenuIcons();
    listener.onFragmentFinished();
  }

  private void onStartPaintCalculator() {
    paintCalculator.getTotalArea();
    // Passes the same code and id; when this screen resumes, onResume shows whatever quantity the
    // calculator then holds.
    Intent intent = PaintCalculatorActivity.createIntent(getActivity(), productCode, colourId);

    startActivity(intent);
  }

  private void onShowPrimerInformation() {
    Context context = getActivity();

    // Showing the message is left to whichever bus subscriber handles NotificationEvent.
    bus.post(new NotificationEvent(context,
        getString(R.string.alert_title_primer_info),
        getString(R.string.alert_message_primer_info)));
  }

  @Override
  public String getAnalyticsName() {
    return "ProductSaveConfirmation";
  }
}

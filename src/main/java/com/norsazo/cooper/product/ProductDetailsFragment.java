/*
 * Shows one product's detail screen: a list of attribute rows and document buttons, plus a
 * packshot image with colour, visualizer, basket and save actions. The factory methods pack the
 * product code, colour, offer SKU and a hide flag into arguments, and onCreate reads them back to
 * load the product and its colour availability. onViewCreated then builds the rows, binds the
 * packshot buttons and applies the current colour. That order matters because the button fields
 * are only assigned while the packshot views are bound. A picked colour comes back through
 * receivedPickedColourId and rebuilds the saveable item. Document buttons open a viewer, first
 * asking for any missing permissions and keeping the pending request until the answer comes back.
 */
package com.norsazo.cooper.product;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.PermissionRequestCodes;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.ColourPicking;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.colour.AnimatedSaveCallback;
import com.norsazo.cooper.colour.ColourPaletteSelectionDialogFragment;
import com.norsazo.cooper.commerce.ProductSkuGridFragment;
import com.norsazo.cooper.infrastructure.PermissionUtils;
import com.norsazo.cooper.infrastructure.ProductImageTransform;
import com.norsazo.cooper.infrastructure.Uris;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.views.CooperActionButton;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.cooper.visualizer.LaunchInfo;
import com.norsazo.cooper.visualizer.LaunchingActivity;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.norsazo.saveditems.Saveable;
import com.google.common.base.Enums;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * Acts as the listener for the palette selection dialog and as the receiver of picked colours, so
 * both colour flows end back in this fragment.
 */
public class ProductDetailsFragment extends BaseFragment
    implements
        ColourPaletteSelectionDialogFragment.ColourPaletteSelectionListener,
        ColourPicking.ColourPickingReceiver {

  /**
   * Log tag, used when an attribute has no localized title.
   */
  private static final String TAG = ProductDetailsFragment.class.getSimpleName();

  /**
   * Argument key for the flag that hides the colour and save actions. The other argument keys are
   * written inline in newInstance and onCreate, and the two places must match.
   */
  private static final String EXTRA_HIDE_COLOUR_AND_SAVE = "com.norsazo.cooper.HIDE_COLOUR_AND_SAVE";

  /**
   * Saved-state key for colourId, so a colour picked after creation survives recreation and takes
   * precedence over the argument colour.
   */
  private static final String SELECTED_COLOUR_ID_STATE = "com.norsazo.cooper.SELECTED_COLOUR_ID";

  private final static String PDF_FILE_NAME = "product_details.pdf";

  /**
   * Attribute to drawable map; an attribute with no entry gets icon 0, which hides the icon in its
   * row.
   */
  private static Map<Product.Attribute, Integer> attrIcons = createAttrIconsMap();

  /**
   * Attribute to title string map, used for text rows and as URL button labels; a missing entry
   * gives an empty title.
   */
  private static Map<Product.Attribute, Integer> attrTitles = createAttrTitlesMap();

  @Inject @Threading.MainThread Executor mainThreadExecutor;

  /**
   * Registered in onResume and unregistered in onPause, so it only delivers while the fragment is
   * resumed.
   */
  @Inject Bus bus;
  @Inject WebClient webClient;
  @Inject DataLocalization dataLocalization;
  @Inject ProductRepository productRepository;
  @Inject ColourDataRepository colourRepository;
  @Inject SavedItemsRepository savedItemsRepository;
  /**
   * Supplies the colour availability, the usable palette ids and the fragment used to pick a
   * colour.
   */
  @Inject ColourPickerHelper colourPickerHelper;

  /**
   * These four view fields stay null until setupPackshotViews runs in onViewCreated; nothing may
   * touch them earlier.
   */
  private CooperActionButton chooseColourButton;
  private CooperActionButton launchVisualizerButton;
  private PaintColourView productColourView;
  private ImageView productImageView;

  private Product product;
  /**
   * Starts from the argument (default -1) and is then replaced by the saved state or by a picked
   * colour.
   */
  private int colourId;
  /**
   * Computed lazily by getAvailablePaletteIds; null only means it has not been computed yet.
   */
  @Nullable private List<String> availablePaletteIds;
  /**
   * Kept so that both dialog callbacks can dismiss the dialog that chooseColour showed.
   */
  private ColourPaletteSelectionDialogFragment paletteSelectionFragment;
  /**
   * Rebuilt by updateSaveable whenever the colour changes, because the saved item carries the
   * colour.
   */
  private Saveable saveable;
  private Colour colour;
  /**
   * Only passed on to the SKU grid when the basket button is tapped.
   */
  private String specialOfferSkuItemId;
  private boolean hideColourAndSaveButtons;
  /**
   * Computed once in onCreate from the loaded product and reused by every colour decision.
   */
  private ProductRepository.ProductColourAvailability availability;
  private ViewGroup attributeLayout;

  /**
   * URL for PDF. Can be encoded or not encoded. Null when no request is pending.
   */
  @Nullable private String cachedPdfUrl;
  /**
   * Set and cleared together with cachedPdfUrl; it records which attribute the pending request was
   * for.
   */
  @Nullable private Product.Attribute cachedAttribute;


  /**
   * Each public factory routes to the private one; -1 means no colour was given and null means no
   * special offer SKU.
   */
  public static ProductDetailsFragment newInstance(String productCode) {
    return newInstance(productCode, -1, null, false);
  }

  public static ProductDetailsFragment newInstance(String productCode, int colourId) {
    return newInstance(productCode, colourId, null, false);
  }

  public static ProductDetailsFragment newInstance(String productCode, String specialOfferSkuId) {
    return newInstance(productCode, -1, specialOfferSkuId, false);
  }

  /**
   * Same as the one-argument factory but sets the flag that hides the colour and save actions.
   */
  public static ProductDetailsFragment newInstanceWithoutColourAndSaveButtons(String productCode) {
    return newInstance(productCode, -1, null, true);
  }

  /**
   * Everything goes into the argument Bundle so the values survive recreation; checkNotNull makes
   * a null product code fail here instead of later.
   */
  private static ProductDetailsFragment newInstance(
      String productCode, int colourId, String specialOfferSkuItemId,
      boolean hideColourAndSaveButtons) {
    ProductDetailsFragment fragment = new ProductDetailsFragment();
    final Bundle args = new Bundle();
    args.putString("com.norsazo.cooper.PRODUCT_CODE", checkNotNull(productCode));
    args.putInt("com.norsazo.cooper.COLOUR_ID", colourId);
    args.putString("com.norsazo.cooper.SKU_ID", specialOfferSkuItemId);
    args.putBoolean(EXTRA_HIDE_COLOUR_AND_SAVE, hideColourAndSaveButtons);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Only descriptive attributes get icons; for example PRODUCT_BENEFITS and the URL attributes
   * have none, so their rows show no icon.
   */
  private static Map<Product.Attribute, Integer> createAttrIconsMap() {
    final EnumMap<Product.Attribute, Integer> map =
        new EnumMap<Product.Attribute, Integer>(Product.Attribute.class);
    map.put(Product.Attribute.PACK_SIZES, R.drawable.img_packsizes1);
    map.put(Product.Attribute.FINISH, R.drawable.img_finish1);
    map.put(Product.Attribute.COVERAGE, R.drawable.img_coverage1);
    map.put(Product.Attribute.APPLICATION_METHOD, R.drawable.img_application1);
    map.put(Product.Attribute.NUMBER_OF_COATS, R.drawable.img_numcoats1);
    map.put(Product.Attribute.CLEANING_UP, R.drawable.img_cleaning1);
    map.put(Product.Attribute.MAINTENANCE, R.drawable.img_maintenance1);
    map.put(Product.Attribute.DRYING_TIME, R.drawable.img_dryingtime1);
    map.put(Product.Attribute.COMPOSITION, R.drawable.img_composition1);
    map.put(Product.Attribute.CERTIFICATIONS, R.drawable.img_certification1);
    map.put(Product.Attribute.THINNING, R.drawable.img_thinning1);
    map.put(Product.Attribute.COLOUR_DESCRIPTION, R.drawable.img_colour1);
    return Collections.unmodifiableMap(map);
  }

  /**
   * Also covers the datasheet, promotions and certificate attributes, because their titles become
   * button labels.
   */
  private static Map<Product.Attribute, Integer> createAttrTitlesMap() {
    final EnumMap<Product.Attribute, Integer> map =
        new EnumMap<>(Product.Attribute.class);
    map.put(Product.Attribute.PRODUCT_BENEFITS, R.string.product_attribute_title_product_benefits);
    map.put(Product.Attribute.PACK_SIZES, R.string.product_attribute_title_packsizes);
    map.put(Product.Attribute.FINISH, R.string.product_attribute_title_finish);
    map.put(Product.Attribute.COVERAGE, R.string.product_attribute_title_coverage);
    map.put(Product.Attribute.APPLICATION_METHOD, R.string.product_attribute_title_application);
    map.put(Product.Attribute.NUMBER_OF_COATS, R.string.product_attribute_title_numcoats);
    map.put(Product.Attribute.CLEANING_UP, R.string.product_attribute_title_cleaning);
    map.put(Product.Attribute.MAINTENANCE, R.string.product_attribute_title_maintenance);
    map.put(Product.Attribute.DRYING_TIME, R.string.product_attribute_title_dryingtime);
    map.put(Product.Attribute.COMPOSITION, R.string.product_attribute_title_composition);
    map.put(Product.Attribute.CERTIFICATIONS, R.string.product_attribute_title_certification);
    map.put(Product.Attribute.THINNING, R.string.product_attribute_title_thinning);
    map.put(Product.Attribute.PRODUCT_DATASHEET_URL, R.string.product_attribute_title_product_datasheet);
    map.put(Product.Attribute.SAFETY_DATASHEET_URL, R.string.product_attribute_title_safety_datasheet);
    map.put(Product.Attribute.ENVIRO_DATASHEET_URL, R.string.product_attribute_title_enviro_datasheet);
    map.put(Product.Attribute.COLOUR_DESCRIPTION, R.string.product_attribute_title_colour_description);
    map.put(Product.Attribute.PROMOTIONS_URL, R.string.product_attribute_title_promotions);
    map.put(Product.Attribute.CERTIFICATE_URL, R.string.product_attribute_title_certificate);
    return Collections.unmodifiableMap(map);
  }

  @Override
  public String getTitle() {
    return getString(R.string.title_activity_product_details);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without arguments the product stays null and onViewCreated would fail, so every instance is
    // expected to come from a factory.
    final Bundle args = getArguments();
    if (args != null) {
      String productCode = args.getString("com.norsazo.cooper.PRODUCT_CODE");

      colourId = args.getInt("com.norsazo.cooper.COLOUR_ID", -1);
      specialOfferSkuItemId = args.getString("com.norsazo.cooper.SKU_ID");
      hideColourAndSaveButtons = args.getBoolean(EXTRA_HIDE_COLOUR_AND_SAVE);

      // Name and both packshot sizes are fetched no matter how the displayed attributes are
      // configured, because onViewCreated always shows the name and an image.
      EnumSet<Product.Attribute> attributesToGet = EnumSet.of(
          Product.Attribute.PRODUCT_NAME,
          Product.Attribute.LARGE_PACKSHOT_URL,
          Product.Attribute.MEDIUM_PACKSHOT_URL);
      attributesToGet.addAll(getAttributesToDisplay());
      product = productRepository.getProductByCode(productCode, attributesToGet);
      availability = colourPickerHelper.getColourAvailability(product);
    }

    // Saved state overrides the argument colour, so a colour picked before a rotation is kept.
    if (savedInstanceState != null) {
      // Restore the previously selected colour.
      if(savedInstanceState.containsKey(SELECTED_COLOUR_ID_STATE)) {
        colourId = savedInstanceState.getInt(SELECTED_COLOUR_ID_STATE);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflates through an inflater built from the activity rather than the supplied inflater.
    LayoutInflater themedInflater = LayoutInflater.from(getActivity());
    return themedInflater.inflate(R.layout.fragment_product_details, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Must be assigned before rows are built, since every row is inflated with this layout as its
    // parent.
    attributeLayout = view.findViewById(R.id.attribute_layout);

    // A packshot entry in this list inflates the packshot view and binds its buttons; otherwise
    // the fallback below binds the buttons already in the main view.
    List<Product.Attribute> attributes = getFilteredAttributes();
    populateProductAttributes(attributes);

    // Check if there was no packshot to add.
    if (!attributes.contains(Product.Attribute.MEDIUM_PACKSHOT_URL) &&
        !attributes.contains(Product.Attribute.LARGE_PACKSHOT_URL)) {

      // A fallback packshot without a contextual button.
      setupPackshotViews(view);
    }

    // Prefers the large packshot; the image is sized by the image view's layout parameters and
    // gets the product's not-live flag.
    final String packshotUrl =
        product.getPackShotUrl(Product.PackShotPreference.PREFER_LARGE);

    Picasso.get()
        .load(Uris.getUriFromUrl(packshotUrl))
        .placeholder(R.drawable.product_placeholder)
        .transform(new ProductImageTransform(
                productImageView.getLayoutParams().width,
                productImageView.getLayoutParams().height,
                !product.isLive(),
                getResources()))
        .into(productImageView);

    // Runs after binding, because it writes to the swatch, choose and visualizer buttons.
    updateColour(colourId);

    // Checked after updateColour, which may have made the button visible. For example, HIGH
    // availability with no usable palette ids hides it, and so does any configured commerce
    // domain, even without a colour.
    if (colourRepository.isEmpty()
        || availability == ProductRepository.ProductColourAvailability.NONE
        || (availability == ProductRepository.ProductColourAvailability.HIGH
        && getAvailablePaletteIds().size() == 0)
        || hideColourAndSaveButtons
        || canLoadSKUs()) {
      // If we do not have a colour choice - hide the button.
      chooseColourButton.setVisibility(View.GONE);
    }

    // Builds the saveable item for the current colour and refreshes the save button.
    updateSaveable();

    TextView productName = view.findViewById(R.id.productName);
    productName.setText(product.getAttributeValue(Product.Attribute.PRODUCT_NAME));

    if (!product.isLive()) {
      view.findViewById(R.id.noLongerAvailable).setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Refreshes the save button on every resume, because the saved state may have changed on
    // another screen.
    bus.register(this);
    updateSaveIcon();
  }

  @Override
  public void onPause() {
    super.onPause();

    bus.unregister(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Always stored, even when it is -1, so onCreate's containsKey check finds it after
    // recreation.
    outState.putInt(SELECTED_COLOUR_ID_STATE, colourId);
  }

  /**
   * Computed on first use from the configured main palette keys and the product, then cached for
   * the fragment's lifetime.
   */
  private List<String> getAvailablePaletteIds() {
    if (availablePaletteIds == null) {
      availablePaletteIds = colourPickerHelper.getAvailablePaletteIds(
          getResources().getStringArray(R.array.mainPaletteKeys),
          product);
    }
    return availablePaletteIds;
  }

  /**
   * Stores the id, looks the colour up and switches the packshot area between a swatch and the
   * choose button.
   */
  private void updateColour(int colourId) {
    this.colourId = colourId;
    colour = colourRepository.getColourWithId(colourId);
    if (colour != Colour.NONE) {
      productColourView.setColour(dataLocalization, colour);
      productColourView.setVisibility(View.VISIBLE);
      chooseColourButton.setVisibility(View.GONE);

      String tabIdentifiers[] = getResources().getStringArray(R.array.globalTabOrder);
      // The visualizer button appears only when the configured tab order contains the "VISUALIZER"
      // entry.
      boolean visualizerExists = Lists.newArrayList(tabIdentifiers).contains("VISUALIZER");
      if (visualizerExists) {
        launchVisualizerButton.setVisibility(View.VISIBLE);
      } else {
        launchVisualizerButton.setVisibility(View.GONE);
      }

    } else {
      // With no colour the choose button is shown again; onViewCreated may hide it afterwards.
      chooseColourButton.setVisibility(View.VISIBLE);
      launchVisualizerButton.setVisibility(View.GONE);
      productColourView.setVisibility(View.GONE);
    }
  }

  /**
   * A new item is built each time rather than changed, so the saved-state check always uses the
   * current colour, including Colour.NONE for the product alone.
   */
  private void updateSaveable() {
    final SavedItemsRepository.ProductWithColour localSaveable =
        new SavedItemsRepository.ProductWithColour(product.getProductCode());
    localSaveable.colour = colour;
    saveable = localSaveable;
    updateSaveIcon();
  }

  /**
   * A product in a colour that is not yet saved goes through the confirmation screen. Every other
   * case, such as an already saved item or a product with no colour, is toggled straight through
   * the repository.
   */
  private void saveProduct() {
    // A product in a colour is saved through the confirmation, with its estimated quantity.
    if (colour != Colour.NONE && !savedItemsRepository.isItemSaved(saveable)) {
      ProductSaveConfirmationFragment confirmation = new ProductSaveConfirmationFragment();
      confirmation.setArguments(ProductSaveConfirmationFragment.createArgsBundle(product.getProductCode(), colourId));
      listener.transitionToFragment(confirmation);
      return;
    }
    savedItemsRepository.toggleSaveable(
        saveable,
        new AnimatedSaveCallback(getView().findViewById(R.id.productImage)) {
          @Override
          public void onSaved() {
          }

          @Override
          public void onRemoved() {
          }
        }
    );

    updateSaveIcon();
  }

  @Override
  public void onCancelPaletteSelection() {
    paletteSelectionFragment.dismiss();
  }

  @Override
  public void onPaletteIdSelected(String paletteId) {
    paletteSelectionFragment.dismiss();

    Fragment nextFragment = colourPickerHelper.fragmentForPickingColour(
        paletteId,
        product,
        availability,
        getAvailablePaletteIds());
    ColourPicking.setFragmentShouldProvideColourResult(nextFragment);

    listener.transitionToFragment(nextFragment);
  }

  private void chooseColour() {

    // Stays null on the direct path, so the helper picks the palette itself.
    String nextPaletteId = null;
    // When the helper asks for a palette choice, the dialog is shown and the flow continues in
    // onPaletteIdSelected or onCancelPaletteSelection.
    if (colourPickerHelper.shouldShowPaletteSelection(
        availability, getAvailablePaletteIds())) {

      paletteSelectionFragment = ColourPaletteSelectionDialogFragment
          .newInstance(getAvailablePaletteIds(), this);
      paletteSelectionFragment.show(getFragmentManager(), null);

      return;
    }

    Fragment nextFragment = colourPickerHelper.fragmentForPickingColour(
        nextPaletteId,
        product,
        availability,
        getAvailablePaletteIds());
    ColourPicking.setFragmentShouldProvideColourResult(nextFragment);

    listener.transitionToFragment(nextFragment);

  }

  @Override
  public void receivedPickedColourId(int colourId) {
    updateColour(colourId);
    updateSaveable();
  }

  /**
   * Needs a live view; it is only reached from onResume, updateSaveable and the save click.
   */
  private void updateSaveIcon() {
    final CooperActionButton saveButton = (CooperActionButton)
        getView().findViewById(R.id.save_button);

    // Only hides the button; the icon and title below are still updated.
    if (hideColourAndSaveButtons) {
      // Hides the view but keeps its space in the layout.
      saveButton.setVisibility(View.INVISIBLE);
    }

    if (savedItemsRepository.isItemSaved(saveable)) {
      saveButton.setIconDrawable(
          getResources().getDrawable(R.drawable.ic_saveable_saveditems_saved));
      saveButton.setTitle(getString(R.string.action_button_title_saved_product));
    } else {
      saveButton.setIconDrawable(
          getResources().getDrawable(R.drawable.ic_saveable_saveditems_normal));
      saveButton.setTitle(getString(R.string.action_button_title_save_product));
      // If the product is no longer live we should not allow it to be saved.
      if (!product.isLive()) {
        saveButton.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * The string array sets both which attributes show and their order. Each name must equal an enum
   * constant exactly, or the converter throws IllegalArgumentException; since Lists.transform is
   * lazy, this happens while the list is iterated.
   */
  private List<Product.Attribute> getAttributesToDisplay() {
    final String[] attributeNames = getResources().getStringArray(R.array.productAttributeNames);
    return Lists.transform(Arrays.asList(attributeNames),
        Enums.stringConverter(Product.Attribute.class));
  }

  /**
   * A blank configured string, after trimming, yields an empty map; otherwise the map holds only
   * the safety datasheet entry.
   */
  private Map<Product.Attribute, Uri> getHardcodedAttributeUris() {
    final String safetyDatasheetUrlString = getResources().getString(R.string.hardcodedSafetyDatasheetURL).trim();
    if (safetyDatasheetUrlString.length() > 0) {
      return ImmutableMap.of(Product.Attribute.SAFETY_DATASHEET_URL, Uri.parse(safetyDatasheetUrlString));
    }
    return ImmutableMap.of();
  }

  /**
   * At most one packshot entry is allowed, since a second would bind the button fields twice;
   * checkState throws IllegalStateException. Other attributes may add zero, one or several rows.
   */
  private void populateProductAttributes(List<Product.Attribute> attributes) {
    boolean added = false;
    for (Product.Attribute attribute : attributes) {
      if (attribute == Product.Attribute.MEDIUM_PACKSHOT_URL ||
          attribute == Product.Attribute.LARGE_PACKSHOT_URL) {
        checkState(!added, "Misconfiguration issue: there should not be more than one packshot entry for product attributes");
        attributeLayout.addView(createPackshotView(attributeLayout));
        added = true;

      } else {
        List<View> newEntries = getDetailAttributeViews(attribute);
        for (View newEntry : newEntries) {
          attributeLayout.addView(newEntry);
        }
      }
    }
  }

  /**
   * Inflates the packshot block into the attribute list and binds its buttons and views.
   */
  private View createPackshotView(ViewGroup container) {
    LayoutInflater themedInflater = LayoutInflater.from(getActivity());
    View packshotView = themedInflater
        .inflate(R.layout.product_packshot, container, false);

    setupPackshotViews(packshotView);

    return packshotView;
  }

  /**
   * A non-empty commerce domain string is the only test for SKU support.
   */
  private boolean canLoadSKUs() {
    return !getString(R.string.commerceDomain).isEmpty();
  }

  /**
   * Looks the views up inside the given root, which is either the inflated packshot block or the
   * whole fragment view.
   */
  private void setupPackshotViews(View packshotView) {
    chooseColourButton = (CooperActionButton) packshotView.findViewById(R.id.choose_colour_button);
    launchVisualizerButton = (CooperActionButton) packshotView.findViewById(R.id.launch_visualizer_button);
    final CooperActionButton addToBasketButton = (CooperActionButton)
        packshotView.findViewById(R.id.add_to_basket_button);
    productColourView = (PaintColourView) packshotView.findViewById(R.id.productColour);
    productImageView = (ImageView) packshotView.findViewById(R.id.productImage);

    // Only ever made visible here, so without SKU support the basket button keeps its layout
    // visibility.
    if (canLoadSKUs()) {
      addToBasketButton.setVisibility(View.VISIBLE);
    }

    addToBasketButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.transitionToFragment(ProductSkuGridFragment.newInstance(
            product, specialOfferSkuItemId));
      }
    });

    View.OnClickListener chooseColourButtonClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        chooseColour();
      }
    };
    chooseColourButton.setOnClickListener(chooseColourButtonClickListener);
    // Tapping the colour swatch opens the colour choice just like the choose button.
    productColourView.setOnClickListener(chooseColourButtonClickListener);

    launchVisualizerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Uses colour without a check; the button is only visible when updateColour found a
        // colour.
        LaunchInfo launchInfo = LaunchInfo.newChooserInstance(
                Lists.newArrayList(colour.getId()));
        LaunchingActivity.launchVisualizer(getActivity(), launchInfo);
      }
    });

    packshotView.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveProduct();
      }
    });
  }

  /**
   * On large screens packshot entries are always dropped and shown by the fallback. Elsewhere they
   * are always kept. Promotions are always kept, and other attributes need a product value or a
   * hardcoded URI. Because && binds tighter than ||, the second test reads (small screen and
   * packshot) or promotions or value or hardcoded.
   */
  private List<Product.Attribute> getFilteredAttributes() {
    final List<Product.Attribute> attributesToDisplay = getAttributesToDisplay();
    final Map<Product.Attribute, Uri> hardcodedAttributeUris = getHardcodedAttributeUris();
    final List<Product.Attribute> result = Lists.newArrayList();

    boolean onLargeScreen = getResources().getBoolean(R.bool.large_screen);

    for (Product.Attribute attribute : attributesToDisplay) {
      boolean isPackshot = attribute == Product.Attribute.LARGE_PACKSHOT_URL
          || attribute == Product.Attribute.MEDIUM_PACKSHOT_URL;
      boolean isPromotions = attribute == Product.Attribute.PROMOTIONS_URL;

      boolean inclusionCriteria = false;
      if (onLargeScreen && isPackshot) {
        // Large screens show the packshot outside the attribute list.
        inclusionCriteria = false;
      } else if (!onLargeScreen && isPackshot || isPromotions
          || product.hasAttributeValue(attribute) || hardcodedAttributeUris.containsKey(attribute)) {
        inclusionCriteria = true;
      }
      if (inclusionCriteria) {
        result.add(attribute);
      }
    }

    return result;
  }

  /**
   * URL attributes make one button per value. Three values give the labels "Title A", "Title B"
   * and "Title C", one value gets no suffix, and an empty list makes no button. Other attributes
   * make a single text row only when they have a value.
   */
  private List<View> getDetailAttributeViews(Product.Attribute attribute) {

    List<View> result = Lists.newArrayList();

    String value = null;
    if (attribute.isDatasheetAttribute() || attribute.isWebsiteUrlAttribute()) {
      List<String> values = product.getAttributeValues(attribute);
      // A null list still makes one button with a null URL; tapping it opens the configured
      // fallback URI.
      if (values == null) {
        // Will look for a hardcode value.
        result.add(createUrlButtonView(attribute, null, ""));
      } else {
        char urlAttributePrefix = 'A';
        for (String url : values) {
          if (values.size() > 1) {
            String titleSuffix = String.format(" %s", urlAttributePrefix);
            result.add(createUrlButtonView(attribute, url, titleSuffix));
            urlAttributePrefix++;
          } else {
            String titleSuffix = "";
            result.add(createUrlButtonView(attribute, url, titleSuffix));
          }
        }
      }
    } else {
      value = product.getAttributeValue(attribute);
      if (value != null) {
        result.add(createAttributeView(attribute, value));
      }
    }

    return result;
  }

  /**
   * Reuses the attribute row layout and shows only its button, whose label is the title plus the
   * suffix.
   */
  private View createUrlButtonView(final Product.Attribute attribute, final String url, String titleSuffix) {
    checkNotNull(titleSuffix, "Title suffix cannot be null - use empty String instead");

    LayoutInflater themedInflater = LayoutInflater.from(getActivity());
    View rowView =
        themedInflater.inflate(R.layout.product_details_attribute_item, attributeLayout, false);
    String title = getLocalizedTitleForAttribute(attribute);

    final Button button = rowView.findViewById(R.id.button);
    final ImageView icon = rowView.findViewById(R.id.icon);
    final TextView titleTextView = rowView.findViewById(R.id.title);
    final TextView description = rowView.findViewById(R.id.description);

    button.setVisibility(View.VISIBLE);
    icon.setVisibility(View.GONE);
    titleTextView.setVisibility(View.GONE);
    description.setVisibility(View.GONE);

    button.setText(String.format("%s%s", title, titleSuffix));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // A null URL counts as encoded, so it goes straight on and the fallback URI is used.
        if (isUrlEncoded(url)) {
          downloadAndShowDetailsPDF(url, attribute);
        } else {
          // URL contains characters that must be encoded.
          try {

            // Convert to URI format and back - this should encode the URL attributes.
            URL actualUrl = new URL(url);
            // The multi-argument URI constructor quotes illegal characters in each part, so a
            // space in the path becomes %20. If parsing fails, the stack trace is printed and
            // nothing opens.
            URI uri = new URI(actualUrl.getProtocol(),actualUrl.getUserInfo(),actualUrl.getHost(), actualUrl.getPort(), actualUrl.getPath(), actualUrl.getQuery(), actualUrl.getRef());
            URL encodedURL = uri.toURL();
            downloadAndShowDetailsPDF(encodedURL.toString(), attribute);

          } catch (MalformedURLException e) {
            e.printStackTrace();
          } catch (URISyntaxException e) {
            e.printStackTrace();
          }
        }
      }
    });

    return rowView;
  }

  /**
   * Returns true when the URL holds none of the listed characters, such as a space, a quote, angle
   * or curly brackets, a pipe, a backslash, a caret, a tilde or square brackets.
   */
  private static boolean isUrlEncoded(String url) {
    // Check the url contains characters (' ','"','<','>', etc) that need to be encoded
    return url == null || !url.matches(".*[\\ \"\\<\\>\\{\\}|\\\\^~\\[\\]].*");
  }

  /**
   * Resumes the request cached before the permission prompt; it does nothing when no URL was
   * cached.
   */
  private void downloadAndShowDetailsPDFAfterPermissionsRequest() {
    if (cachedPdfUrl != null) {
      downloadAndShowDetailsPDF(cachedPdfUrl, cachedAttribute);
    }
  }

  /**
   * If any required permission is missing, the request is cached and permissions are requested,
   * and the answer arrives in onRequestPermissionsResult. Otherwise the cache is cleared and a
   * viewer is opened.
   */
  private void downloadAndShowDetailsPDF(String pdfUrl, Product.Attribute attribute) {

    List<String> deniedPermissions = PermissionUtils.filterPermissionsNotGranted(
        getContext(), PermissionUtils.requiredPdfPermissions());

    if (!deniedPermissions.isEmpty()) {
      // Remember the request so it can be resumed once permissions are granted.
      cachedPdfUrl = pdfUrl;
      cachedAttribute = attribute;
      String[] permissionsArray = new String[deniedPermissions.size()];
      permissionsArray = deniedPermissions.toArray(permissionsArray);
      requestPermissions(permissionsArray, PermissionRequestCodes.PRODUCT_DETAILS_DOWNLOAD_PDF);
    } else {

      // No request is pending any more.
      cachedPdfUrl = null;
      cachedAttribute = null;

      if (pdfUrl == null) {
        // Fall back to configured URIs.
        Uri uri;
        // Website attributes fall back to the brand promotions URL; datasheet attributes must be
        // in the hardcoded map, or checkNotNull throws.
        if (attribute.isWebsiteUrlAttribute()) {
          uri = Uri.parse(getString(R.string.brandPromotionsUrl));
          checkNotNull(uri, "Attribute must be defined in configuration.");
        } else {
          uri = getHardcodedAttributeUris().get(attribute);
          checkNotNull(uri,
              "Attribute must be in the hardcoded attribute URIs map when the attribute value is null");
        }
        Intent browser = new Intent(Intent.ACTION_VIEW).setData(uri);
        startActivity(browser);
      } else {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        // Takes the text from the last dot, so "guide.pdf" gives ".pdf" and is opened as
        // application/pdf, while "page.html" contains ".htm" and is opened as text/html.
        String ext = pdfUrl.substring(pdfUrl.lastIndexOf("."));
        if (ext.contains(".htm")) {
          pdfIntent.setDataAndType(Uri.parse(pdfUrl), "text/html");
        } else {
          pdfIntent.setDataAndType(Uri.parse(pdfUrl), "application/pdf");
        }
        // Wrapped in a chooser with an empty title and started as a new task.
        Intent chooser = Intent.createChooser(pdfIntent, "");
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(chooser);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Ignores every other request code, and only the first grant result is checked.
    boolean permittedRequest = (requestCode == PermissionRequestCodes.PRODUCT_DETAILS_DOWNLOAD_PDF);
    if (!permittedRequest) return;

    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      downloadAndShowDetailsPDFAfterPermissionsRequest();
    }
  }

  /**
   * Shows the icon, title and value text and hides the button; an icon of 0 or a blank title hides
   * that part.
   */
  private View createAttributeView(Product.Attribute attribute, String value) {
    LayoutInflater themedInflater = LayoutInflater.from(getActivity());
    View rowView =
        themedInflater.inflate(R.layout.product_details_attribute_item, attributeLayout, false);
    String title = getLocalizedTitleForAttribute(attribute);
    int icon = getIconResourceForAttribute(attribute);

    final Button button = rowView.findViewById(R.id.button);
    final ImageView iconView = rowView.findViewById(R.id.icon);
    final TextView titleTextView = rowView.findViewById(R.id.title);
    final TextView description = rowView.findViewById(R.id.description);

    button.setVisibility(View.GONE);
    iconView.setVisibility(View.VISIBLE);
    titleTextView.setVisibility(View.VISIBLE);
    description.setVisibility(View.VISIBLE);

    description.setText(value);

    if (icon != 0) {
      iconView.setImageResource(icon);
    } else {
      iconView.setVisibility(View.GONE);
    }
    if (title.trim().length() > 0) {
      titleTextView.setText(title);
    } else {
      titleTextView.setVisibility(View.GONE);
    }

    return rowView;
  }

  private int getIconResourceForAttribute(Product.Attribute attribute) {
    // Returns 0 for attributes without an icon, which createAttributeView treats as no icon.
    @Nullable Integer icon = attrIcons.get(attribute);
    return icon == null ? 0 : icon;
  }

  private String getLocalizedTitleForAttribute(Product.Attribute attribute) {
    // A missing title is logged and returned as an empty string, so text rows hide the title and
    // URL buttons show only their suffix.
    @Nullable Integer title = attrTitles.get(attribute);
    if (title == null) {
      Log.e(TAG, "No localized title for attribute " + attribute + ".");
      return "";
    } else {
      return getString(title);
    }
  }

  @Override
  public String getAnalyticsName() {
    return "ProductDetail";
  }
}

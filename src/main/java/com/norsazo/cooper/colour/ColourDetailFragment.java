/*
 * Shows one paint colour and the actions around it: save, share, open in the visualizer, order
 * testers, read the colour accuracy warning, and view full screen. The colour id comes from the
 * arguments set by newInstance and is resolved in onCreate. onViewCreated wires the buttons and
 * hides those whose feature or data is unavailable. On large screens it embeds colour-scheme and
 * product lists as child fragments; on smaller ones it offers buttons that navigate to them
 * through the listener. Each view creation also records the colour as recently viewed.
 */
package com.norsazo.cooper.colour;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.InterfaceStyle;
import com.norsazo.cooper.R;
import com.norsazo.cooper.animation.ViewAnimator;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.ColourReproductionWarning;
import com.norsazo.cooper.infrastructure.SharingService;
import com.norsazo.cooper.infrastructure.TypefaceRepository;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.ordertesters.OrderTestersActivity;
import com.norsazo.cooper.ordertesters.ShoppingBasket;
import com.norsazo.cooper.product.ProductListForColourFragment;
import com.norsazo.cooper.product.ProductListFragment;
import com.norsazo.cooper.views.CooperActionButton;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.cooper.visualizer.CompatibilityManager;
import com.norsazo.cooper.visualizer.LaunchInfo;
import com.norsazo.cooper.visualizer.LaunchingActivity;
import com.norsazo.product.ProductRepository;
import com.google.common.collect.Lists;

import java.util.List;

import javax.inject.Inject;

public class ColourDetailFragment extends BaseFragment {

	@Inject
	ProductRepository productRepository;
	@Inject
	ColourDataRepository colourRepository;
	@Inject
	DataLocalization dataLocalization;
	@Inject
	CompatibilityManager compatibilityManager;
	@Inject
	SharingService sharingService;
	@Inject
	TypefaceRepository typefaceRepository;
	@Inject
	ColourReproductionWarning reproductionWarning;
	@Inject
	SavedItemsRepository savedItemsRepository;
	@Inject
	ShoppingBasket shoppingBasket;
	@Inject
	InterfaceStyle interfaceStyle;

	private PaintColourView paintColourView;
	/**
	 * Stays Colour.NONE when the fragment has no arguments.
	 */
	private Colour colour = Colour.NONE;

	@Override
	public String getTitle() {
		return dataLocalization.getLocalizedColourName(colour);
	}

	/**
	 * The id is read back in onCreate under the same key.
	 */
	public static ColourDetailFragment newInstance(int colourId) {
		ColourDetailFragment fragment = new ColourDetailFragment();
		Bundle args = new Bundle();
		args.putInt("com.norsazo.cooper.COLOUR_ID", colourId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle extras = getArguments();
		if (extras != null) {
			// A missing id becomes -1, which is passed to the repository as is.
			int colourId = extras.getInt("com.norsazo.cooper.COLOUR_ID", -1);
			colour = colourRepository.getColourWithId(colourId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_colour_detail, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		paintColourView = (PaintColourView) view.findViewById(R.id.paint_colour_view);
		paintColourView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleFullScreen();
			}
		});

		view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				saveColour();
			}
		});

		view.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				shareColour();
			}
		});

		view.findViewById(R.id.launch_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LaunchInfo launchInfo = LaunchInfo.newChooserInstance(Lists.newArrayList(Integer.valueOf(colour.getId())));
				LaunchingActivity.launchVisualizer(getActivity(), launchInfo);
			}

		});

		view.findViewById(R.id.order_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				orderColour();
			}
		});

		Button colourAccuracy = (Button) view.findViewById(R.id.colour_accuracy_button);
		colourAccuracy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				displayColourAccuracy();
			}
		});
		colourAccuracy.setTypeface(typefaceRepository.getTypefaceForTitle(TypefaceRepository.TypefaceVariant.NORMAL));

		// On large screens these lists are embedded further down instead, so the two navigation
		// buttons get no click handlers.
		if (!getResources().getBoolean(R.bool.large_screen)) {

			view.findViewById(R.id.find_products_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findProducts();
				}
			});

			view.findViewById(R.id.find_colour_schemes_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findColourSchemes();
				}
			});
		}

		paintColourView.setColour(dataLocalization, colour);

		hideColourSchemesIfUnavailable(view);
		hideProductsIfUnavailable(view);
		// Both hide calls run before their results are combined, so each button is hidden on its
		// own terms. The combined flag is only used for widening on large screens.
		boolean hideVisualizer = hideVisualizerButtonIfUnavailable(view);
		boolean hideOrdering = hideOrderTestersButtonIfUnavailable(view);
		boolean actionButtonsHidden = hideVisualizer || hideOrdering;


		if (getResources().getBoolean(R.bool.large_screen)) {
			// Child fragments are restored on recreation, so adding only when the frame is empty
			// avoids a duplicate list after rotation.
			if (getChildFragmentManager().findFragmentById(R.id.colour_schemes_frame) == null) {
				ColourSchemesListFragment colourSchemes = ColourSchemesListFragment.newInstance(colour, getString(R.string.subtitle_colour_details_colour_schemes));
				getChildFragmentManager().beginTransaction().add(R.id.colour_schemes_frame, colourSchemes).commit();
			}

			if (getChildFragmentManager().findFragmentById(R.id.product_list_frame) == null) {
				ProductListFragment products = ProductListFragment.newInstance(colour, getString(R.string.subtitle_colour_details_products));
				getChildFragmentManager().beginTransaction().add(R.id.product_list_frame, products).commit();
			}
			// Widen the remaining action buttons when some are hidden
			if (actionButtonsHidden) {
				LinearLayout.LayoutParams layoutParamsSaveIcon = (LinearLayout.LayoutParams) view.findViewById(R.id.save_button).getLayoutParams();
				// The cast truncates, so a width of 90 becomes 119. The one params object is then
				// set on all four buttons, so they share the new width.
				layoutParamsSaveIcon.width = (int) (layoutParamsSaveIcon.width * 1.333);
				view.findViewById(R.id.save_button).setLayoutParams(layoutParamsSaveIcon);
				view.findViewById(R.id.share_button).setLayoutParams(layoutParamsSaveIcon);
				view.findViewById(R.id.launch_button).setLayoutParams(layoutParamsSaveIcon);
				view.findViewById(R.id.order_button).setLayoutParams(layoutParamsSaveIcon);
			}
		}
		// Runs on every view creation, including after rotation.
		savedItemsRepository.saveRecentColour(colour);
	}

	private boolean hideVisualizerButtonIfUnavailable(View view) {
		// The visualizer counts as available only when "VISUALIZER" is one of the global tab
		// entries.
		List<String> globalTabOrder = Lists.newArrayList(getResources().getStringArray(R.array.globalTabOrder));
		boolean visualizerAvailable = globalTabOrder.contains("VISUALIZER");

		if (!visualizerAvailable) {
			view.findViewById(R.id.launch_button).setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the order button was hidden. Only the two ordering modes below keep it
	 * visible.
	 */
	private boolean hideOrderTestersButtonIfUnavailable(View view) {
		switch (OrderTestersActivity.getTesterOrderingAbility(getActivity(), colour)) {
			case LOCAL_ORDER_PREPARATION:
			case COLOUR_SPECIFIC_WEBSITE:
				return false;

			default:
				view.findViewById(R.id.order_button).setVisibility(View.GONE);
				return true;
		}
	}

	/**
	 * If the colour has no schemes, the embedded frame is hidden on large screens and the
	 * navigation button otherwise. Products below follow the same rule.
	 */
	private void hideColourSchemesIfUnavailable(View view) {
		if (colourRepository.getSchemesForColourId(colour.getId()).isEmpty()) {
			if (getResources().getBoolean(R.bool.large_screen)) {
				view.findViewById(R.id.colour_schemes_frame).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.find_colour_schemes_button).setVisibility(View.GONE);
			}
		}
	}

	private void hideProductsIfUnavailable(View view) {
		if (productRepository.getCategorisedProductCodesForColour(colour).isEmpty()) {
			if (getResources().getBoolean(R.bool.large_screen)) {
				view.findViewById(R.id.product_list_frame).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.find_products_button).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		reproductionWarning.displayWarningIfNeeded(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume so that a save state changed elsewhere is shown.
		updateSavedIcon();
	}


	private void updateSavedIcon() {
		// Needs the fragment's view, so it is only called from onResume and from the save button
		// click.
		CooperActionButton saveButton = (CooperActionButton) getView().findViewById(R.id.save_button);
		boolean saved = savedItemsRepository.isItemSaved(colour);
		if (saved) {
			saveButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_saveable_saveditems_saved));
			saveButton.setTitle(getString(R.string.action_button_title_saved_colour));
		} else {
			saveButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_saveable_saveditems_normal));
			saveButton.setTitle(getString(R.string.action_button_title_save_colour));
		}
	}

	private void findProducts() {
		ProductListForColourFragment newFragment = ProductListForColourFragment.newInstance(colour, null);
		listener.transitionToFragment(newFragment);
	}

	private void findColourSchemes() {
		listener.transitionToFragment(ColourSchemesFragment.newInstance(colour.getId()));
	}

	private void displayColourAccuracy() {
		reproductionWarning.displayWarning(getActivity());
	}

	private void saveColour() {
		// The colour view is handed to toggleSaveable through AnimatedSaveCallback; the save and
		// remove hooks are left empty.
		savedItemsRepository.toggleSaveable(colour, new AnimatedSaveCallback(paintColourView) {
			@Override
			public void onRemoved() {
			}

			@Override
			public void onSaved() {
			}
		});
		// The icon is refreshed right after the toggle call returns.
		updateSavedIcon();
	}

	private void orderColour() {
		switch (OrderTestersActivity.getTesterOrderingAbility(getActivity(), colour)) {
			// The colour goes into the basket and is animated to the order-items menu entry. Only
			// after the animation ends are the menu icons refreshed and ordering started.
			case LOCAL_ORDER_PREPARATION:
				shoppingBasket.addItem(colour);
				View item = getActivity().findViewById(R.id.menu_orderitems);
				ViewAnimator.animateToView(paintColourView, item, new ViewAnimator.CompletionListener() {
					@Override
					public void finished() {
						updateMenuIcons();
						// The animation ends later, so the fragment may have lost its activity by
						// then; in that case ordering is skipped.
						if (getActivity() != null) {
							OrderTestersActivity.startOrderingTesters(getActivity(), colour);
						}
					}
				});
				break;

			case COLOUR_SPECIFIC_WEBSITE:
				OrderTestersActivity.startOrderingTesters(getActivity(), colour);
				break;

			// Other abilities do nothing here; the button is hidden for them in onViewCreated.
			default:
				break;
		}
	}

	private void shareColour() {
		// A separate view, never added to the layout, is given the colour and drawn to the bitmap
		// that gets shared.
		PaintColourView persistentView = new PaintColourView(getActivity(), null);

		persistentView.setColour(dataLocalization, colour);
		Bitmap shareBitmap = SharingService.drawViewToSharingBitmap(getResources(), persistentView);

		String chipLabel = PaintColourView.formatChipLabel(dataLocalization, getString(R.string.title_share_colour_body),
				getString(R.string.lrvTemplate), colour);

		Intent intent = sharingService.createIntentForSharing(shareBitmap, chipLabel,
				getString(R.string.title_how_to_share), getActivity().getApplicationContext());
		startActivity(intent);
	}

	private void toggleFullScreen() {
		// Opens the colour in FullScreenColourActivity rather than changing this layout.
		startActivity(FullScreenColourActivity.createIntent(getActivity(), colour));
	}

	@Override
	public String getAnalyticsName() {
		return "ColourDetail";
	}

}

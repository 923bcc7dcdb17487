/*
 * Shows one colour scheme or colour selection as a row of clickable chips under the base colour's
 * label, and offers save, share, visualise and order actions for it. onCreate reads the bundle
 * made by one of the two static factories into baseColour, colourIds and saveable. onViewCreated
 * then wires the buttons, hides those this build does not support, records the colours as recent
 * and adds the chips. colourIds drives the chips, the shared image, the visualiser launch and the
 * order, while saveable backs the save toggle and its icon, which is refreshed on each resume and
 * after each toggle.
 */
package com.norsazo.cooper.colour;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.InterfaceStyle;
import com.norsazo.cooper.R;
import com.norsazo.cooper.animation.ViewAnimator;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.SharingService;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.ordertesters.OrderTestersActivity;
import com.norsazo.cooper.ordertesters.ShoppingBasket;
import com.norsazo.cooper.views.ColourSchemeView;
import com.norsazo.cooper.views.CooperActionButton;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.cooper.visualizer.LaunchInfo;
import com.norsazo.cooper.visualizer.LaunchingActivity;
import com.norsazo.saveditems.Saveable;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.util.List;

import javax.inject.Inject;

public class ColourSchemeDetailFragment extends BaseFragment implements View.OnClickListener {

    @Inject
    ColourDataRepository colourRepository;
    @Inject
    DataLocalization dataLocalization;
    @Inject
    SharingService sharingService;
    @Inject
    ShoppingBasket shoppingBasket;
    @Inject
    SavedItemsRepository savedItemsRepository;

    /**
     * Colour named by COLOUR_ID and shown in the title; both factories set this to the first id of
     * the list.
     */
    private Colour baseColour;
    /**
     * Ints.asList view over the argument array; it stays null unless onCreate finds one of the two
     * list keys, and onViewCreated iterates it, so the arguments must carry one of them.
     */
    private List<Integer> colourIds;
    private ColourSchemeView colourSchemeView;
    /**
     * Either the repository's scheme for these ids or a ColourSelection wrapping them; this is the
     * object the save toggle stores and checks.
     */
    private Saveable saveable;

    @Override
    public String getAnalyticsName() {
        return "ColourSchemeDetail";
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_coordinating_colours_info);
    }

    /**
     * Arguments for viewing a stored scheme: the full id array plus its first id as the base
     * colour. The array must hold at least one id, since colourIds[0] throws on an empty array.
     */
    public static Bundle createSchemeArgsBundle(int[] colourIds) {
        Bundle args = new Bundle();
        args.putIntArray("com.norsazo.cooper.COLOUR_SCHEME", colourIds);
        args.putInt("com.norsazo.cooper.COLOUR_ID", colourIds[0]);
        return args;
    }

    /**
     * Same layout as createSchemeArgsBundle but under the selection key, so onCreate wraps the ids
     * in a ColourSelection instead of looking up a stored scheme.
     */
    public static Bundle createColourSelectionArgsBundle(int[] colourIds) {
        Bundle args = new Bundle();
        args.putIntArray("com.norsazo.cooper.COLOUR_SELECTION", colourIds);
        args.putInt("com.norsazo.cooper.COLOUR_ID", colourIds[0]);
        return args;
    }

    public ColourSchemeDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing COLOUR_ID is passed to the repository as -1.
            baseColour = colourRepository.getColourWithId(args.getInt("com.norsazo.cooper.COLOUR_ID", -1));
            // The scheme key is tested first, so a bundle carrying both keys is treated as a
            // scheme.
            if (args.containsKey("com.norsazo.cooper.COLOUR_SCHEME")) {
                colourIds = Ints.asList(args.getIntArray("com.norsazo.cooper.COLOUR_SCHEME"));
                saveable  = colourRepository.getSchemeWithIds(colourIds);
            } else if (args.containsKey("com.norsazo.cooper.COLOUR_SELECTION")) {
                colourIds = Ints.asList(args.getIntArray("com.norsazo.cooper.COLOUR_SELECTION"));
                saveable = new SavedItemsRepository.ColourSelection(colourIds);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_colour_scheme_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        colourSchemeView = (ColourSchemeView) view.findViewById(R.id.colour_scheme_view);

        view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveColourScheme();
            }
        });
        view.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareColourScheme();
            }
        });

        view.findViewById(R.id.launch_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visualiser chooser gets a new ArrayList copied from the ids.
                LaunchInfo li = LaunchInfo.newChooserInstance(Lists.newArrayList(colourIds));
                LaunchingActivity.launchVisualizer(getActivity(), li);
            }
        });
        view.findViewById(R.id.order_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderColours();
            }
        });

        // handle visibility of visualizer button - we want this to be the same as visualizer tab
        List<String> tabs = Lists.newArrayList(getResources().getStringArray(R.array.globalTabOrder));
        // Tabs are matched by string, so the resource entry must read exactly VISUALIZER for the
        // launch button to stay visible.
        boolean showVisualizer = tabs.contains("VISUALIZER");
        if (!showVisualizer) {
            view.findViewById(R.id.launch_button).setVisibility(View.GONE);
        }

        // handle visibility of order button - we want this to appear only if testers are orderable in this build
        if (OrderTestersActivity.getTesterOrderingAbility(getActivity()) != OrderTestersActivity.TesterOrderingAbility.LOCAL_ORDER_PREPARATION) {
            view.findViewById(R.id.order_button).setVisibility(View.GONE);
        }

        int chipSpacing = InterfaceStyle.from(getActivity()).getColourSchemeChipSpacing();
        // The style's chip spacing is applied as bottom padding only.
        colourSchemeView.setPadding(0, 0, 0, chipSpacing);

        String singleFormat = getResources().getString(R.string.chipLabelSingle);
        String lrvFormat = getResources().getString(R.string.lrvTemplate);
        titleView.setText(PaintColourView.formatChipLabel(dataLocalization,singleFormat, lrvFormat, baseColour));

        // add the colours to the recently-used and generate chips for the clickable colour scheme view
        List<Integer> revChipIds = Lists.reverse(colourIds);
        for(int id: revChipIds) {
            savedItemsRepository.saveRecentColour(id);
        }
        addChipsToColourSchemeView(colourSchemeView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume as well as after a toggle, so the icon is read from the repository
        // again whenever the fragment returns.
        updateSaveIcon();
    }

    /**
     * Appends one medium chip per id, in colourIds order, with this fragment as click listener.
     * Each chip has zero width and weight 1, so the chips split the row equally. Used for both the
     * on-screen view and the shared image.
     */
    private void addChipsToColourSchemeView(ColourSchemeView chipView) {
        LinearLayout.LayoutParams pcLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        pcLayoutParams.weight = 1f;
        for (int id : colourIds) {
            PaintColourView pcv = new PaintColourView(getActivity(), null);
            pcv.setOnClickListener(this);
            pcv.setSize(PaintColourView.ChipSize.MEDIUM);
            pcv.setColour(dataLocalization, colourRepository.getColourWithId(id));
            chipView.addView(pcv, pcLayoutParams);
        }
    }

    private void updateSaveIcon() {
        // Looks the button up through getView(), so this may only run while the view exists, as it
        // does in onResume and in button clicks.
        CooperActionButton saveButton = (CooperActionButton) getView().findViewById(R.id.save_button);
        if(savedItemsRepository.isItemSaved(saveable)) {
            saveButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_saveable_saveditems_saved));
            saveButton.setTitle(getString(R.string.button_saved_colour_scheme));
        } else {
            saveButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_saveable_saveditems_normal));
            saveButton.setTitle(getString(R.string.button_save_colour_scheme));
        }
    }

    private void saveColourScheme() {
        // The callback's onSaved and onRemoved hooks do nothing here; updateSaveIcon runs straight
        // after toggleSaveable returns.
        savedItemsRepository.toggleSaveable(saveable, new AnimatedSaveCallback(colourSchemeView) {
            @Override
            public void onSaved() {

            }

            @Override
            public void onRemoved() {

            }
        });
        updateSaveIcon();
    }

    private void shareColourScheme() {
        // create another ColourSchemeView, but this one is horizontal and not clickable
        ColourSchemeView chipView = new ColourSchemeView(getActivity(), null);
        chipView.setOrientation(LinearLayout.HORIZONTAL);
        addChipsToColourSchemeView(chipView);

        Bitmap bitmap = SharingService.drawViewToSharingBitmap(getResources(), chipView);

        // The share intent is given the bitmap, a body string, a chooser title and the application
        // context.
        Intent sharingIntent = sharingService.createIntentForSharing(bitmap,
                getString(R.string.title_share_colour_scheme_body),
                getString(R.string.title_how_to_share),
                getActivity().getApplicationContext());
        startActivity(sharingIntent);
    }

    private void orderColours() {
        // add all the colours in the scheme
        for(Colour c: colourRepository.getColoursWithIds(colourIds)) {
            shoppingBasket.addItem(c);
        }

        // Animates from the chip view to the order menu item; the ordering screen opens only when
        // the animation finishes.
        ViewAnimator.animateToView(colourSchemeView, getActivity().findViewById(R.id.menu_orderitems), new ViewAnimator.CompletionListener() {
            @Override
            public void finished() {
                updateMenuIcons();
                // open tester ordering activity
                if(getActivity() != null) {
                    OrderTestersActivity.startOrderingTesters(getActivity());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only chip clicks are handled: the chip's own colour id picks the colour detail fragment,
        // and the inherited listener performs the transition.
        if(v instanceof PaintColourView) {
            PaintColourView pcv = (PaintColourView) v;
            ColourDetailFragment colourDetailFragment = ColourDetailFragment.newInstance(pcv.getColour().getId());
            listener.transitionToFragment(colourDetailFragment);
        }
    }
}

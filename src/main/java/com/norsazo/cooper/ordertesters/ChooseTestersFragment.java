/*
 * Shows the basket's testers as a list, each row with an image made from a mask tinted with that
 * colour, and lets the user add all saved colours, remove items, pick a delivery option and choose
 * how to pay. LoadTesterPacksTask draws the images off the main thread from a snapshot of the
 * basket items, then rebuilds the list adapter from that same snapshot. The footer labels,
 * delivery radio buttons and pay buttons are refreshed from the injected basket on resume and
 * after adding saved colours. The basket can also refresh them through its listener, which is set
 * only between onResume and onPause. Choosing a payment method posts a ChooseTestersFinishedEvent
 * on the bus.
 */
package com.norsazo.cooper.ordertesters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseListFragment;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.AlertDialogs;
import com.norsazo.cooper.infrastructure.ordertesters.DeliveryOption;
import com.norsazo.cooper.infrastructure.saveditems.Saveables;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.google.common.collect.Lists;
import com.squareup.otto.Bus;

import java.util.List;

import javax.inject.Inject;

/**
 * Acts as the basket's listener, as the check listener for every delivery radio button, and as the
 * click listener for the footer buttons.
 */
public class ChooseTestersFragment extends BaseListFragment implements
        ShoppingBasket.ShoppingBasketListener, CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    @Inject ColourDataRepository colourRepo;
    @Inject SavedItemsRepository savedItemsRepo;
    @Inject ShoppingBasket basket;
    @Inject Bus bus;
    @Inject DataLocalization dataLocalization;

    private RadioGroup deliveryOpts;
    private Button payByCreditCard;
    private Button payByPayPal;
    private TextView testersDescLabel;
    private TextView testersPriceLabel;
    private TextView deliveryDescLabel;
    private TextView deliveryPriceLabel;
    private TextView totalPriceLabel;

    private TestersArrayAdapter listAdapter;

    @Override
    public String getTitle() {

        return getString(R.string.title_testers_order_testers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_testers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up the "Add Saved Colours" button.
        Button addSavedColoursButton = (Button) view.findViewById(R.id.add_saved_colours_button);

        // The list only shows what the last finished load task produced, so after adding the saved
        // colours the footer is refreshed and a new load is started to rebuild the rows.
        addSavedColoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Colour savedColour : getAllSavedColours())
                    basket.addItem(savedColour);

                ChooseTestersFragment.this.updateBasketTotals();
                ChooseTestersFragment.this.updateDeliveryOptions();
                ChooseTestersFragment.this.updateButtons();
                loadTesterPacksInBackground();
            }
        });

        // Hide the "Add Saved Colours" button if there are no saved colours.
        addSavedColoursButton.setVisibility(getAllSavedColours().size() > 0 ? View.VISIBLE : View.GONE);

        // Add the header view
        View header = View.inflate(getActivity(), R.layout.list_choose_testers_header, null);
        // The header and footer are added here, before the load task sets any adapter in
        // onPostExecute; neither can be selected.
        getListView().addHeaderView(header, null, false);

        // Inflate the footer view
        View footer = View.inflate(getActivity(), R.layout.list_choose_testers_footer, null);

        // Add the footer to the ListView
        getListView().addFooterView(footer, null, false);

        // Retrieve the various controls in the footer
        payByCreditCard = (Button) footer.findViewById(R.id.button_credit_card);
        payByPayPal = (Button) footer.findViewById(R.id.button_paypal);
        testersDescLabel = (TextView) footer.findViewById(R.id.testers_description);
        testersPriceLabel = (TextView) footer.findViewById(R.id.testers_price);
        deliveryDescLabel = (TextView) footer.findViewById(R.id.delivery_description);
        deliveryPriceLabel = (TextView) footer.findViewById(R.id.delivery_price);
        totalPriceLabel = (TextView) footer.findViewById(R.id.total_price);

        // Set the listeners for the various buttons
        footer.findViewById(R.id.delivery_info_button).setOnClickListener(this);
        payByCreditCard.setOnClickListener(this);
        payByPayPal.setOnClickListener(this);

        // Create the RadioButtons for the delivery options
        deliveryOpts = (RadioGroup) footer.findViewById(R.id.delivery_opts_group);
        // Each delivery option gets its own RadioButton tagged with the DeliveryOption.
        // updateDeliveryOptions and onCheckedChanged match buttons to options through this tag,
        // not through view ids.
        for (DeliveryOption deliveryOption : basket.getAvailableDeliveryOptions()) {
            final RadioButton button = new RadioButton(getActivity());
            button.setText(deliveryOption.name);
            button.setTag(deliveryOption);
            button.setOnCheckedChangeListener(this);
            deliveryOpts.addView(button);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The task reads getActivity and resources, so it starts once the activity is attached
        // rather than in onViewCreated.
        loadTesterPacksInBackground();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The basket may have changed while this fragment was paused, so all footer state is
        // recomputed after re-registering.
        basket.setListener(this);
        updateBasketTotals();
        updateDeliveryOptions();
        updateButtons();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The basket stops calling back while the fragment is not resumed, so its callbacks never
        // update views that are in the background.
        basket.setListener(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is dropped with the view; the next onActivityCreated load builds a new one.
        setListAdapter(null);
    }

    /**
     * ListView only toggles the visibility of its current empty view, so the old one is hidden
     * first. For example, progress_bar is hidden when no_items takes over after loading.
     */
    private void setEmptyView(int id) {
        if (getListView().getEmptyView() != null) {
            getListView().getEmptyView().setVisibility(View.GONE);
        }
        getListView().setEmptyView(getView().findViewById(id));
    }

    /**
     * The basket items are copied into an array, so later basket changes do not affect the task.
     */
    private void loadTesterPacksInBackground() {
        List<Colour> items = basket.getItems();
        final LoadTesterPacksTask createImagesTask = new LoadTesterPacksTask();
        createImagesTask.execute(items.toArray(new Colour[items.size()]));
    }

    private void updateBasketTotals() {
        // The item count and the delivery option's name fill placeholders in the string resources;
        // the three prices go through the basket's own currency formatter.
        testersDescLabel.setText(getActivity().getString(R.string.title_testers_description, String.valueOf(basket.getItemCount())));
        deliveryDescLabel.setText(getActivity().getString(R.string.title_testers_delivery_description, basket.getSelectedDeliveryOption().name));
        testersPriceLabel.setText(basket.currencyFormatter.format(basket.getItemSubtotal()));
        deliveryPriceLabel.setText(basket.currencyFormatter.format(basket.getDeliverySubtotal()));
        totalPriceLabel.setText(basket.currencyFormatter.format(basket.getGrandTotal()));
    }

    private void updateDeliveryOptions() {
        for (int i = 0; i < deliveryOpts.getChildCount(); i++) {
            View child = deliveryOpts.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                // Enabled and checked state both come from the basket. A setChecked(true) that
                // changes state re-enters onCheckedChanged, which passes the already selected
                // option back to the basket.
                button.setEnabled(basket.getEnabledDeliveryOptions().contains(button.getTag()));
                button.setChecked(basket.getSelectedDeliveryOption().equals(button.getTag()));
            }
        }
    }

    private void updateButtons() {
        // For example, with 0 items both pay buttons are disabled, and with 1 or more both are
        // enabled.
        boolean enabled = basket.getItemCount() > 0;
        payByCreditCard.setEnabled(enabled);
        payByPayPal.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // One handler serves three footer buttons; clicks from any other view do nothing.
        if (v.getId() == R.id.delivery_info_button)
            displayDeliveryInformation();
        else if (v.getId() == R.id.button_credit_card)
            payWithCreditCard();
        else if (v.getId() == R.id.button_paypal)
            payWithPayPal();
    }

    public void displayDeliveryInformation() {
        final AlertDialog.Builder dialog =
                AlertDialogs.newCustomTitleBuilder(getActivity(), getString(R.string.alert_title_delivery_info), 0);
        // The dialog body is whatever delivery text the basket supplies. Its only button just
        // dismisses it.
        dialog.setMessage(basket.getDeliveryInfo());
        dialog.setPositiveButton(R.string.button_delivery_info_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog.create().show();
    }

    public void payWithCreditCard() {
        // Both pay methods only post the chosen PaymentOption; whatever is subscribed on the bus
        // handles the next step.
        bus.post(new ChooseTestersFinishedEvent(ShoppingBasket.PaymentOption.CREDIT_CARD));
    }

    public void payWithPayPal() {
        bus.post(new ChooseTestersFinishedEvent(ShoppingBasket.PaymentOption.PAYPAL));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking one button in the group also unchecks another, and both fire. Only the newly
        // checked button's tagged option is stored.
        if (isChecked) {
            basket.setSelectedDeliveryOption((DeliveryOption) buttonView.getTag());
        }
    }

    @Override
    public void onInvalidateDeliveryOptions(ShoppingBasket instance) {
        updateDeliveryOptions();
    }

    @Override
    public void onInvalidateTotals(ShoppingBasket instance) {
        updateBasketTotals();
    }

    /**
     * Keeps colours and their images in two parallel lists indexed by row position, so both lists
     * must be changed together. Every row returns false from isEnabled, so rows are not clickable;
     * only the delete icon responds.
     */
    private class TestersArrayAdapter extends ArrayAdapter<Colour> {
        List<Bitmap> paintTesterPacks;

        public boolean areAllItemsEnabled() {
            return false;
        }

        public boolean isEnabled(int position) {
            return false;
        }

        public TestersArrayAdapter(Context context, List<Colour> colours, List<Bitmap> paintTesterPacks) {
            // The colours are copied into a new list, so ArrayAdapter.remove does not change the
            // caller's list.
            super(context, 0, Lists.newArrayList(colours));
            this.paintTesterPacks = paintTesterPacks;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null)
                view = View.inflate(getContext(), R.layout.list_choose_testers_item, null);

            ImageView paintTester = (ImageView) view.findViewById(R.id.paint_tester);
            final TextView colourName = (TextView) view.findViewById(R.id.colour_name);
            TextView price = (TextView) view.findViewById(R.id.price);
            ImageView deleteButton = (ImageView) view.findViewById(R.id.delete_button);

            final Colour colour = getItem(position);
            // This relies on the bitmap list being at least as long as the colour list and in the
            // same order, which onPostExecute ensures by using the same snapshot.
            paintTester.setImageBitmap(paintTesterPacks.get(position));
            colourName.setText(dataLocalization.getLocalizedColourName(colour));
            price.setText(basket.currencyFormatter.format(basket.getSingleItemPrice()));

            // A new listener is set on every bind, so a recycled row view always removes the
            // colour and position it currently shows.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialogs
                            .newCustomTitleBuilder(getContext(), getString(R.string.order_testers_confirm_remove_title), 0)
                            .setMessage(getString(R.string.order_testers_confirm_remove_message, colourName.getText()))
                            .setNegativeButton(R.string.order_testers_confirm_remove_no, null)
                            .setPositiveButton(R.string.order_testers_confirm_remove_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The colour leaves the basket first, then both adapter lists,
                                    // and the pay buttons are re-evaluated so that removing the
                                    // last item disables them.
                                    basket.removeItem(colour);
                                    // Remove the associated item from both lists
                                    removeItem(position);
                                    ChooseTestersFragment.this.updateButtons();
                                }
                            })
                            .show();
                }
            });

            return view;
        }

        // Use this to remove the associated item from both lists
        public void removeItem(int position) {
            // The bitmap is removed by index before the colour is looked up by the same index;
            // ArrayAdapter.remove then notifies the list to redraw.
            paintTesterPacks.remove(position);
            remove(getItem(position));
        }
    }

    /**
     * Runs onPreExecute and onPostExecute on the main thread and doInBackground on a worker,
     * producing one bitmap per input colour in input order.
     */
    private class LoadTesterPacksTask extends AsyncTask<Colour, Void, List<Bitmap>> {
        private Colour[] snapshotItems = new Colour[0];

        @Override
        protected List<Bitmap> doInBackground(Colour... items) {
            // The input array is kept so onPostExecute can pair each bitmap with the exact colour
            // it was drawn for.
            snapshotItems = items;
            // If the fragment has been detached, an empty list is returned and no images are
            // drawn.
            if (getActivity() == null) return Lists.newArrayList();

            // The dimension is truncated to whole pixels, and each image is square at that size.
            int packSize = (int) ChooseTestersFragment.this.getResources().getDimension(R.dimen.tester_pack_image_size);
            List<Bitmap> testerPacks = Lists.newArrayList();
            for (Colour colour : items) {
                testerPacks.add(getTesterPack(packSize, packSize, colour));
            }
            return testerPacks;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setEmptyView(R.id.progress_bar);
        }

        @Override
        protected void onPostExecute(List<Bitmap> result) {
            super.onPostExecute(result);

            // Nothing is shown if the fragment was detached while drawing.
            if (getActivity() == null) return;
            // The adapter is rebuilt from the array the task was started with, so each item
            // matches the bitmap made for it.
            listAdapter = new TestersArrayAdapter(getActivity(), Lists.newArrayList(snapshotItems), result);
            setListAdapter(listAdapter);
            setEmptyView(R.id.no_items);
        }

        private Bitmap getTesterPack(int width, int height, Colour colour) {
            // ARGB_8888 keeps an alpha channel, which the DST_OUT cut-out needs. If detached, the
            // still blank, fully transparent bitmap is returned.
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            if (getActivity() == null) return output;

            // Custom shape
            final Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.paint_tester_mask);

            // Colour it
            final Paint paint = new Paint();
            // The colour is filled fully opaque, whatever alpha the colour itself might carry.
            paint.setARGB(255, colour.getRed(), colour.getGreen(), colour.getBlue());
            paint.setFilterBitmap(false);

            canvas.drawRect(new Rect(0, 0, width, height), paint);

            // Cutout
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // With DST_OUT, pixels where the mask is opaque are erased from the colour fill, so
            // the tester shape is what the mask leaves transparent. The mask is stretched to the
            // full output size.
            canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), new Rect(0, 0, width, height), paint);

            // On top of it all is the paint tester edge.
            final Bitmap paintTester = BitmapFactory.decodeResource(getResources(), R.drawable.paint_tester);
            // The edge image is drawn last with default blending, scaled over the whole bitmap, so
            // it sits on top of the tinted shape.
            canvas.drawBitmap(paintTester, new Rect(0, 0, paintTester.getWidth(), paintTester.getHeight()), new Rect(0, 0, width, height), null);

            return output;
        }
    }

    private List<Colour> getAllSavedColours() {
        // Saved items come sorted by date and are resolved to colours through the colour
        // repository.
        return Saveables.getAllSavedColours(savedItemsRepo.getAllSavedItemsSortedByDate(), colourRepo);
    }

    /**
     * Posted on the bus when the user picks a payment method; it carries only that choice.
     */
    public static class ChooseTestersFinishedEvent {
        public final ShoppingBasket.PaymentOption paymentOption;

        public ChooseTestersFinishedEvent(ShoppingBasket.PaymentOption paymentOption) {
            this.paymentOption = paymentOption;
        }
    }

    /**
     * Fixed name under which this screen is reported to analytics.
     */
    @Override public String getAnalyticsName() {
        return "OrderTesters";
    }
}

/*
 * Closes the tester order. Creating the fragment empties the injected shopping basket, and the
 * view shows the order number from the arguments in a formatted message. The Done button posts an
 * OrderCompleteFinishedEvent on the Otto bus, and whoever subscribes ends the flow. The arguments
 * must come from createArgsBundle.
 */
package com.norsazo.cooper.ordertesters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Confirms a paid tester order with its number; "Done" is posted on the bus.
 */
public class OrderCompleteFragment extends BaseFragment {

    /**
     * Argument key shared by createArgsBundle, which writes it, and onCreateView, which reads it.
     */
    private static final String ORDER_ID_ARG = "Order ID";

    @Inject Bus bus;
    @Inject ShoppingBasket basket;

    /**
     * Marker event with no data; subscribers react to its type alone.
     */
    public static class OrderCompleteFinishedEvent {
    }

    public static Bundle createArgsBundle(String orderId) {
        Bundle b = new Bundle();
        b.putString(ORDER_ID_ARG, orderId);
        return b;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_testers_complete);
    }

    @Override
    public String getAnalyticsName() {
        return "TestersOrderComplete";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Placed in onCreate rather than onCreateView, so re-inflating the view from the back
        // stack does not clear the basket a second time.
        super.onCreate(savedInstanceState);
        // The testers are paid for, so they leave the basket.
        basket.removeAllItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_complete, container, false);
        TextView message = (TextView) view.findViewById(R.id.order_complete_message);
        // The order id fills the placeholder in the message resource.
        message.setText(getString(R.string.testers_order_complete_message, getArguments().getString(ORDER_ID_ARG)));
        view.findViewById(R.id.button_order_complete_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bus.post(new OrderCompleteFinishedEvent());
            }
        });
        return view;
    }
}

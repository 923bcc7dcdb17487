/*
 * Shows a list of addresses passed in through the fragment arguments, one row per address with its
 * address lines joined by commas. A click clears the list adapter so no second row can be picked,
 * then either hands the address to the hosting activity, if it implements
 * ChooseAddressFragmentListener, or asks the stockist locator service to search near it for the
 * stored product range. The locator's outcome arrives as bus events, which reach this fragment
 * only between onResume and onPause. A result opens a stockist list fragment chosen by Google Play
 * services availability, and a failure posts an error event and restores the adapter.
 */
package com.norsazo.cooper.stockist;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsazo.cooper.ErrorEvent;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseListFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.collect.Lists;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ChooseAddressFragment extends BaseListFragment {
	
	/**
	 * Used only when no hosting activity listener is attached; see onListItemClick.
	 */
	@Inject
	StockistLocatorService stockistLocator;
	
	private static final String ADDRESSES_ARRAY_EXTRA = "Addresses array";
	
	private static final String SELECTED_PRODUCT_RANGE = "Selected product range";
	
	@Inject
	Bus bus;
	
	/**
	 * Filled from the arguments in onCreate and handed to the adapter in onViewCreated.
	 */
	private List<Address> addresses;
	
	/**
	 * Passed unchanged to findStockists along with the clicked address.
	 */
	private String productRange;
	
	/**
	 * Builds one AddressItem per address once, in the constructor, so the rows reflect the list as
	 * it was when the adapter was created.
	 */
	private static class AddressListAdapter extends BaseAdapter {

		private final Context ctx;
		private List<Address> addresses;
		private List<AddressItem> addressItems;
		
		public AddressListAdapter(Context ctx, List<Address> addresses) {
			this.ctx = ctx;
			this.addresses = addresses;
			createItems();
		}
		
		private void createItems() {
			List<AddressItem> items = Lists.newArrayList();
			for (Address address : addresses) {
				items.add(new AddressItem(address));
			}
			this.addressItems = items;
		}
		
		public class AddressItem {
			private final Address address;
			
			public AddressItem(Address address) {
				this.address = address; 
			}
			
			/**
			 * Inflates a row only when the ListView has no recycled view to offer, but always
			 * rebinds, so a recycled row never keeps the previous item's text.
			 */
			public final View getView(View view, ViewGroup viewGroup) {

				if (view == null) {
					view = onCreateView(viewGroup);
				}

				onBindView(view);

				return view;
			}
			
			protected View onCreateView(ViewGroup viewGroup) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
 
				return inflater.inflate(R.layout.list_address_item, viewGroup, false);
			}
			
			public Address getAddress() {
				return address;
			}
			
			protected void onBindView(View view) {
				TextView addressNameTextView = (TextView) view.findViewById(R.id.address_name);
				StringBuilder addressBuilder = new StringBuilder();
				// Address line indices run from 0 to getMaxAddressLineIndex inclusive, hence <=;
				// lines "1 High St" and "Leeds" give "1 High St, Leeds", and an address with no
				// lines reports -1, so the text is empty.
				for (int i=0; i<=address.getMaxAddressLineIndex(); i++) {
					if (i > 0) {
						addressBuilder.append(", ");
					}
					addressBuilder.append(address.getAddressLine(i));
				}
				addressNameTextView.setText(addressBuilder.toString());
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			return addressItems.size();
		}
		
		@Override
		public AddressItem getItem(int index) {
			return addressItems.get(index);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, which is why hasStableIds reports false.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEnabled(int index) {
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItem(position).getView(convertView, parent);
		}

	}
	
	/**
	 * Interface to be implemented by any activity that hosts this fragment. Defines a callback method
	 * that the hosting activity has to implement.
	 */
	public interface ChooseAddressFragmentListener {
		void onAddressSelected(Address address);
	}
	
	/**
	 * Reference to a dummy ChooseAddressFragmentListener that, unsurprisingly, does nothing.
	 */
	private static final ChooseAddressFragmentListener DUMMY_LISTENER = new ChooseAddressFragmentListener() {
		
		@Override
		public void onAddressSelected(Address address) {
			
		}
	};
	
	
	
	/**
	 * the listener that is notified of actions by this fragment.
	 */
	private ChooseAddressFragmentListener addressFragmentListener = DUMMY_LISTENER;

	private AddressListAdapter listAdapter;

	@Override
	public String getTitle() {
		return getString(R.string.title_activity_choose_address);
	}
	
	/**
	 * Factory method that instantiates this fragment.
	 */
	public static ChooseAddressFragment newInstance(ArrayList<Address> addresses, String selectedProductRange) {
		ChooseAddressFragment fragment = new ChooseAddressFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(ADDRESSES_ARRAY_EXTRA, addresses);
		args.putString(SELECTED_PRODUCT_RANGE, selectedProductRange);
		
		fragment.setArguments(args);
		
		return fragment;		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the activity doesn't implement the interface, DUMMY_LISTENER stays in place, and
		// clicks go to the stockist service instead.
		if (activity instanceof ChooseAddressFragmentListener) {
			addressFragmentListener = (ChooseAddressFragmentListener) activity;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Restoring the sentinel drops the reference to the detached activity and sends later
		// clicks back to the stockist service.
		addressFragmentListener = DUMMY_LISTENER;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle startupData = getArguments();
		if (startupData != null) {
			this.addresses = startupData.getParcelableArrayList(ADDRESSES_ARRAY_EXTRA);
			this.productRange = startupData.getString(SELECTED_PRODUCT_RANGE);
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.fragment_choose_address, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The activity is the context used to inflate each row.
		this.listAdapter = new AddressListAdapter(getActivity(), this.addresses);

		setListAdapter(this.listAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Paired with unregister in onPause, so locator events are handled only while the fragment
		// is resumed.
		bus.register(this);

		// Reinstalls the adapter, so a list cleared by an earlier click becomes clickable again
		// when the fragment resumes.
		setListAdapter(this.listAdapter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		bus.unregister(this);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Object objectForClickedItem = l.getItemAtPosition(position);
		
		// The adapter's items are AddressItems; anything else at the position is ignored.
		if (objectForClickedItem instanceof AddressListAdapter.AddressItem) {
			
			// we don't want the user to click on another address while we're busy searching for stockists.
            setListAdapter(null);
			
			AddressListAdapter.AddressItem addressItem = (AddressListAdapter.AddressItem) objectForClickedItem;
			Address address = addressItem.getAddress();
			
			// if something has provided a listener for this fragment, notify it of the clicking of the item, otherwise
			// call the stockist service.
			if (addressFragmentListener != DUMMY_LISTENER) {
				this.addressFragmentListener.onAddressSelected(address);
			}
			else {
				// The outcome comes back through the bus handlers notifyStockistsFound and
				// notifyHttpRequestFailed below.
				stockistLocator.findStockists(address, this.productRange);
			}
						
		}
		
	}
	
	@Subscribe
	public void notifyStockistsFound(StockistLocatorService.StockistsFoundEvent event) {

        // With Play services available the stockists go to StockistResultsFragment; otherwise they
        // go to the plain ChooseStockistFragment list, and either is handed to
        // transitionToFragment on the inherited listener.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity())
                == ConnectionResult.SUCCESS) {
            StockistResultsFragment stockistResultsFragment =
                    StockistResultsFragment.newInstance(event.stockists, false, event.searchLocation);
            listener.transitionToFragment(stockistResultsFragment);
        } else {
            ChooseStockistFragment chooseStockistFragment =
                    ChooseStockistFragment.newInstance(event.stockists, event.searchLocation);
            listener.transitionToFragment(chooseStockistFragment);
        }
	}

	@Subscribe
	public void notifyHttpRequestFailed(StockistLocatorService.HttpRequestFailedEvent event) {
	    // Each known failure reason maps to its own message string; a reason not listed posts
	    // nothing, but the adapter is still restored below.
	    switch (event.reason) {
	        case NO_RESPONSE:
	            bus.post(new ErrorEvent(getActivity(), getString(R.string.alert_message_no_http_request_response)));
	            break;
	        case NO_LOCATIONS_FOUND:
	            bus.post(new ErrorEvent(getActivity(), getString(R.string.alert_message_no_places_found)));
	            break;
	        case BAD_RESPONSE_FORMAT:
	            bus.post(new ErrorEvent(getActivity(), getString(R.string.alert_message_bad_response_format)));
	            break;
	    }

        // set the ListAdapter. Otherwise we'll never be able to select anything again.
        setListAdapter(this.listAdapter);
	}
	
	@Override
	public String getAnalyticsName() {
		return "StockistRefine";
	}


}

/*
 * Lists stockists nearest-first from a search location, each row showing the name, a one-line
 * address and a rounded-up distance in units chosen by a string resource. The list and location
 * come from the arguments or saved state in onCreate, or later from updateStockists. Both paths go
 * through setListAdapter, which sorts when both are present and builds a new adapter.
 * onSaveInstanceState writes the same two keys the factory uses, so onCreate reads either bundle
 * the same way. A click notifies the hosting activity if it implements the listener, then always
 * opens a detail fragment for that stockist.
 */
package com.norsazo.cooper.stockist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseListFragment;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooseStockistFragment extends BaseListFragment implements SelectStockistFragment {
	
	/**
	 * This key and the next are shared by the arguments bundle and the saved state bundle.
	 */
	private static final String STOCKISTS_ARRAY_EXTRA = "com.norsazo.cooper.STOCKISTS_ARRAY";
	
	private static final String SEARCH_LOCATION_EXTRA = "com.norsazo.cooper.SEARCH_LOCATION";
	
	// location the distances of the stockists are measured from.
	private GeoLocation searchLocation;
	
	/**
	 * Sorted in place by setListAdapter, so the saved state keeps the sorted order.
	 */
	private ArrayList<Stockist> stockists;
	
	@Override
	public String getTitle() {
		return getString(R.string.title_activity_choose_stockist);
	}
	
	/**
	 * Interface to be implemented by any activity that hosts this fragment. Defines a callback method
	 * that the hosting activity has to implement.
	 */
	public interface ChooseStockistFragmentListener {
		void stockistSelected(Stockist stockist);
	}

    /**
	 * Reference to a dummy ChooseStockistFragmentListener that, unsurprisingly, does nothing.
	 */
	private static final ChooseStockistFragmentListener DUMMY_LISTENER = new ChooseStockistFragmentListener() {
		
		@Override
		public void stockistSelected(Stockist stockist) {
			
		}
	};
	
	
	private static class StockistListAdapter extends BaseAdapter {

		private final Context ctx;
		private List<Stockist> stockists;
		private List<StockistItem> stockistItems;
		
		private GeoLocation searchLocation;
				
		/**
		 * Each unit holds the string that selects it in configuration and its length in metres,
		 * e.g. 1609.344 metres in a mile.
		 */
		public static enum DistanceUnits {
			MILES("miles", 1609.344f),
			KILOMETRES("kilometres", 1000.0f);
			
			private String configValue;
			
			private float metresPerUnit;
			
			private DistanceUnits(final String configValue, final float metresPerUnit) {
				this.configValue = configValue;
				this.metresPerUnit = metresPerUnit;
			}
			
			/**
			 * Get the configuration value that is used to determine the distance units used
			 * to display distances.
			 */
			public String getConfigurationValue() {
				return this.configValue;
			}
			
			/**
			 * Get the number of metres in one unit. Used to calculate the distances of stockists.
			 */
			public float getMetresPerUnit() {
				return this.metresPerUnit;
			}
			
			/**
			 * Get the enum value corresponding to the supplied configuration string, or throw an exception.
			 */
			public static DistanceUnits fromConfigurationValue(final String confValue) {
				// Matching is exact and case-sensitive, so null, "Miles" or "km" all reach the
				// exception.
				if (confValue != null) {
					for (DistanceUnits units : DistanceUnits.values()) {
						if (units.getConfigurationValue().equals(confValue)) {
							return units;
						}
					}
				}
				
				throw new RuntimeException("Not a recognised value for distance units");
			
			}
		}
		
		public StockistListAdapter(Context ctx, List<Stockist> stockists, GeoLocation searchLocation) {
			this.ctx = ctx;
			this.stockists = stockists;
			this.searchLocation = searchLocation;
			createItems();
		}
		
		private void createItems() {
			List<StockistItem> items = Lists.newArrayList();
			for (Stockist stockist : stockists) {
				items.add(new StockistItem(stockist));
			}
			this.stockistItems = items;
		}
		
		public class StockistItem {
			private final Stockist stockist;
			
			public StockistItem(Stockist stockist) {
				this.stockist = stockist; 
			}
			
			public final View getView(View view, ViewGroup viewGroup) {

				if (view == null) {
					view = onCreateView(viewGroup);
				}

				onBindView(view);

				return view;
			}
			
			protected View onCreateView(ViewGroup viewGroup) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
 
				return inflater.inflate(R.layout.list_stockist_item, viewGroup, false);
			}
			
			public Stockist getStockist() {
				return stockist;
			}
			
			protected void onBindView(View view) {
				TextView stockistNameTextView = (TextView) view.findViewById(R.id.stockist_name);
				TextView stockistDistance = (TextView) view.findViewById(R.id.stockist_distance);
				TextView stockistAddressTextView = (TextView) view.findViewById(R.id.stockist_address);

				
				// A distance is shown only with a search location and a stockist address that has
				// both latitude and longitude; the else branch blanks the field so a recycled row
				// doesn't keep an older distance.
				if (StockistListAdapter.this.searchLocation != null && stockist.getAddress().hasLatitude() && stockist.getAddress().hasLongitude()) {
					// The units string is read on every bind, and an unrecognised value throws
					// from here while the row is drawn.
					DistanceUnits distanceUnits = DistanceUnits.fromConfigurationValue(ctx.getString(R.string.stockistDistanceUnits));
					double distanceMeters = stockist.getDistanceFromLatitudeLongitude(StockistListAdapter.this.searchLocation.getLatitude(), StockistListAdapter.this.searchLocation.getLongitude());
					// Math.ceil rounds up to whole units: 2500 m in kilometres is 2.5, shown as 3
					// km, and 1000 m in miles is about 0.62, shown as 1 with the singular label
					// "mile".
					double distanceUnitsValue = Math.ceil(distanceMeters / distanceUnits.getMetresPerUnit());				
					String unitLabel = "";
					switch (distanceUnits) {
					case KILOMETRES:
						unitLabel = "km";
						break;
					case MILES:
						unitLabel = distanceUnitsValue == 1 ? "mile" : "miles"; 
						break;
					};
					// "%1.0f" prints the already-rounded value with no decimals, e.g. "3 km",
					// which is placed into the distance format resource and wrapped in
					// parentheses.
					String roundedDistanceWithLabel = String.format("(%s)", StockistListAdapter.this.ctx.getString(R.string.title_stockists_detail_distance_format, (String.format("%1.0f %s", distanceUnitsValue, unitLabel))));
				
					stockistDistance.setText(roundedDistanceWithLabel);
				}
				else {
					stockistDistance.setText("");
				}
				stockistNameTextView.setText(stockist.getName());
				stockistAddressTextView.setText(stockist.getFormattedAddressOnOneLine());
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			return stockistItems.size();
		}
		
		@Override
		public StockistItem getItem(int index) {
			return stockistItems.get(index);
		}

		@Override
		public long getItemId(int position) {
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
	 * Replaced by a new adapter on each setListAdapter call.
	 */
	private StockistListAdapter listAdapter;

	
	/**
	 * the listener that is notified of actions by this fragment.
	 */
	private ChooseStockistFragmentListener stockistFragmentListener = DUMMY_LISTENER;

	
	/**
	 * Factory method that instantiates this fragment.
	 */
	public static ChooseStockistFragment newInstance(ArrayList<Stockist> stockists, GeoLocation searchLocation) {
		ChooseStockistFragment fragment = new ChooseStockistFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(STOCKISTS_ARRAY_EXTRA, stockists);
		args.putParcelable(SEARCH_LOCATION_EXTRA, searchLocation);
		
		fragment.setArguments(args);
		
		return fragment;		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ChooseStockistFragmentListener) {
			stockistFragmentListener = (ChooseStockistFragmentListener) activity;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		stockistFragmentListener = DUMMY_LISTENER;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Prefer the saved instance state, falling back to the arguments.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		
		// With neither saved state nor arguments, stockists and searchLocation stay null.
		if (savedInstanceState != null) {
			this.stockists = savedInstanceState.getParcelableArrayList(STOCKISTS_ARRAY_EXTRA);			
			this.searchLocation = savedInstanceState.getParcelable(SEARCH_LOCATION_EXTRA);
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.fragment_choose_stockist, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setListAdapter();
	}
	
	private void setListAdapter() {
		// Without a location there is nothing to measure from, so the list keeps the order it
		// arrived in.
		if (stockists != null && searchLocation != null) {
			Collections.sort(this.stockists, new StockistDistanceComparator(this.searchLocation));
		}
		// The adapter reads this same list, so the sort above must run before the adapter is built
		// for its rows to appear nearest-first.
		this.listAdapter = new StockistListAdapter(getActivity(), this.stockists, this.searchLocation);

		setListAdapter(this.listAdapter);
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelableArrayList(STOCKISTS_ARRAY_EXTRA, this.stockists);
		outState.putParcelable(SEARCH_LOCATION_EXTRA, searchLocation);
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Object objectForClickedItem = l.getItemAtPosition(position);
		
		// Only StockistItems carry a stockist; anything else at the position is ignored.
		if (objectForClickedItem instanceof StockistListAdapter.StockistItem) {
						
			StockistListAdapter.StockistItem stockistItem = (StockistListAdapter.StockistItem) objectForClickedItem;
			Stockist stockist = stockistItem.getStockist();
			
			// if something has provided a listener for this fragment, notify it of the clicking of the item.
			if (stockistFragmentListener != DUMMY_LISTENER) {
				stockistFragmentListener.stockistSelected(stockist);
			}
						
			
			// The detail fragment is opened whether or not a hosting activity listener was
			// notified.
			final StockistDetailFragment stockistDetailFragment = StockistDetailFragment.newInstance(stockist); 
			listener.transitionToFragment(stockistDetailFragment);

		}
		
	}

    /**
     * Orders stockists by ascending distance from the search location, recomputing both distances
     * on every comparison.
     */
    private class StockistDistanceComparator implements Comparator<Stockist> {

        private GeoLocation searchLocation;

        public StockistDistanceComparator(final GeoLocation searchLocation) {
            this.searchLocation = searchLocation;
        }

        @Override
        public int compare(Stockist s1, Stockist s2) {
            double distanceFromS1 = s1.getDistanceFromLatitudeLongitude(searchLocation.getLatitude(), searchLocation.getLongitude());
            double distanceFromS2 = s2.getDistanceFromLatitudeLongitude(searchLocation.getLatitude(), searchLocation.getLongitude());

            // Explicit comparisons avoid casting a double difference to int, which would turn a
            // 0.4 metre difference into 0 and treat the two as equal.
            if (distanceFromS1 > distanceFromS2) {
                return 1;
            } else if (distanceFromS1 < distanceFromS2) {
                return -1;
            } else {
                return 0;
            }

        }


    }

    @Override
    public void updateStockists(ArrayList<Stockist> resultStockists, GeoLocation location, boolean changedFromList) {
        // Stockists will be shown ordered by distance from the location
        this.stockists = Lists.newArrayList(resultStockists);
        this.searchLocation = location;
        // Sorts by the new location and rebuilds the adapter, so the list shows the new results
        // nearest-first.
        setListAdapter();
    }

    @Override
	public String getAnalyticsName() {
		return "ChooseStockistList";
	}

}

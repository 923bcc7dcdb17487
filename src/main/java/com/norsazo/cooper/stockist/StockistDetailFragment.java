/*
 * Shows one stockist's details, read from the fragment arguments, and wires buttons that dial the
 * stockist, open an external map app or prefill a new contact. When Google Play services are
 * available, it adds a StockistDetailMapFragment child and shows a spinner. It then waits for the
 * child to call displayMap or handleGeocodeFailure through OnMapReadyListener; otherwise it shows
 * the find-on-map button instead. The frame and progressBar fields are set only in the Play
 * services branch, and the map callbacks rely on them.
 */
package com.norsazo.cooper.stockist;

import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.Telephony;
import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.infrastructure.GeocodeService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.util.concurrent.Executor;

import javax.inject.Inject;

public class StockistDetailFragment extends BaseFragment implements StockistDetailMapFragment.OnMapReadyListener {

	@Inject
	Bus bus;
	
	@Inject
	GeocodeService geocoder;
	
	@Inject @Threading.MainThread
	Executor mainThreadExecutor;
	
	private Stockist stockist;

	private FrameLayout frame;
	private ProgressBar progressBar;

	private Intent dialIntent;
	
	@Override
	public String getTitle() {
		return getString(R.string.title_activity_stockist_detail);
	}
	
	/**
	 * The key must match the one read in onCreate. Putting the stockist in the arguments as a
	 * Parcelable keeps it across fragment recreation.
	 */
	public static StockistDetailFragment newInstance(Stockist stockist) {
		StockistDetailFragment f = new StockistDetailFragment();
		Bundle args = new Bundle();
		args.putParcelable("com.norsazo.cooper.STOCKIST", stockist);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onViewCreated reads stockist unconditionally, so the fragment must be created through
		// newInstance.
		Bundle args = getArguments();
		if (args != null) {
			stockist = (Stockist) args.getParcelable("com.norsazo.cooper.STOCKIST");			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stockist_detail, container, false);
	}		
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Fill the layout with the stockist's details
		((TextView) view.findViewById(R.id.textview_stockist_name)).setText(stockist.getName());
		((TextView) view.findViewById(R.id.textview_stockist_details)).setText(stockist.getFormattedAddress());
		
		// An empty email or website hides its view rather than showing a blank line. trim is
		// called on both getters' results, so they must not return null.
		String email = stockist.getEmailAddress().trim();
		if (email.length() > 0) {
			((TextView) view.findViewById(R.id.textview_stockist_email)).setText(email);
		}
		else {
			view.findViewById(R.id.textview_stockist_email).setVisibility(View.GONE);
		}

		String website = stockist.getWebsite().trim();
		if (website.length() > 0) {
			((TextView) view.findViewById(R.id.textview_stockist_website)).setText(website);			
		}
		else {
			view.findViewById(R.id.textview_stockist_website).setVisibility(View.GONE);			
		}			
		
		// Null when the stockist was built with the four-argument constructor; both hour sections
		// then keep their layout visibility.
		OpeningHours openingHours = stockist.getOpeningHours();
		if (openingHours != null) {
			if (openingHours.open.size() > 0) {
				view.findViewById(R.id.textview_stockist_open).setVisibility(View.VISIBLE);
				TextView openingHoursView = ((TextView) view.findViewById(R.id.textview_stockist_open_hours));
				openingHoursView.setVisibility(View.VISIBLE);
				// Each entry gets a leading line break and the first one is trimmed away, so ["Mon
				// 9-5", "Tue 9-5"] becomes "Mon 9-5\nTue 9-5". The result is appended after any
				// text the view already holds.
				String dateString = "";
				for (String line : openingHours.open) {
					dateString += "\n" + line;
				}
				openingHoursView.append(dateString.trim());
			}
			
			if (openingHours.closed.size() > 0) {
				view.findViewById(R.id.textview_stockist_closed).setVisibility(View.VISIBLE);
				TextView closedHoursView = ((TextView) view.findViewById(R.id.textview_stockist_closed_hours));
				closedHoursView.setVisibility(View.VISIBLE);
				String dateString = "";
				for (String closedDate : openingHours.closed) {
					dateString += "\n" + closedDate;
				}
				
				closedHoursView.append(dateString.trim());
			}
		}
		
		// Setup the call button, so the call button can do what it should do.
		view.findViewById(R.id.button_call_stockist).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
						dialPhoneNumber();
					}
				}
		);
		
		// Setup the show on map button so the button does what it should do.
		view.findViewById(R.id.button_find_on_map).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
						openStockistMap();
					}
				}
		);
		
		view.findViewById(R.id.button_add_to_contacts).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
						addToContacts();
					}
				}
		);
		
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {		
			frame = (FrameLayout) view.findViewById(R.id.mapFrame);
			progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			progressBar.setVisibility(View.VISIBLE);
				
			FragmentManager fm = getChildFragmentManager();
			
			// On recreation the child fragment manager restores the existing map fragment, so
			// adding another here would stack a second map in the frame.
			if (savedInstanceState == null) {
				StockistDetailMapFragment stockistMapFragment = new StockistDetailMapFragment();
				Bundle mapArgs = StockistDetailMapFragment.createArgsBundle(stockist);
				stockistMapFragment.setArguments(mapArgs);
	
				fm.beginTransaction()
					.add(R.id.mapFrame, stockistMapFragment)
					.commit();
			}
		}
		else {
			// Without Play services the embedded map cannot be shown, so the button that opens an
			// external map app is revealed instead.
			view.findViewById(R.id.button_find_on_map).setVisibility(View.VISIBLE);
		}
		
		Button callButton = (Button)view.findViewById(R.id.button_call_stockist);
		// The call button stays disabled when no dial intent can be built, that is, when the phone
		// number is blank or the device cannot place calls.
		if (getDialIntent() == null) {
			callButton.setEnabled(false);
		}
		// Uses the number itself as the button label when there is one; otherwise the layout's
		// label stays.
		if (stockist.getPhoneNumber().length() > 0) {
			callButton.setText(stockist.getPhoneNumber());
		}
	}

	/**
	 * Builds the dial intent once and caches it. It stays null, and is retried on each call, while
	 * the phone is blank or Telephony reports that the device cannot make calls.
	 */
	private Intent getDialIntent() {
		if (dialIntent == null && 
				stockist.getAddress().getPhone() != null && 
				!stockist.getAddress().getPhone().trim().equals("") &&
				Telephony.deviceCanMakePhoneCalls(getActivity()))
			dialIntent = Telephony.getDialIntent(stockist.getAddress().getPhone());
		
		return dialIntent;
	}
	
	private void openStockistMap() {	
		showMap();
	}
	
	/**
	 * Reached through the call button, which onViewCreated disables when the intent would be null.
	 */
	private void dialPhoneNumber() {
		Intent intent = getDialIntent();
		startActivity(intent);
	}
	
	/**
	 * Opens the system insert-contact screen prefilled with the name, the formatted address as a
	 * work postal address, and the phone as a work number.
	 */
	private void addToContacts() {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		intent.putExtra(ContactsContract.Intents.Insert.NAME, stockist.getName());
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL, stockist.getFormattedAddress());
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, stockist.getPhoneNumber());
		intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		startActivity(intent);		
	}
	
	private void showMap() {
		Intent intent = createMapIntent();
		startActivity(intent);
	}
	
	/**
	 * Builds a geo URI centred on the stored coordinates, with a query for the same point and zoom
	 * 17. Latitude 51.5 and longitude -0.12 give "geo:51.5,-0.12?q=51.5%2C-0.12&z=17", since
	 * Uri.encode escapes the comma.
	 */
	private Intent createMapIntent() {
		Address address = stockist.getAddress();
		String coordinates = address.getLatitude() + "," + address.getLongitude();
		String uriString = "geo:" + coordinates + "?q=" + Uri.encode(coordinates) + "&z=17";
		return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
	}

	/**
	 * Called by the child map fragment once the address has coordinates, possibly after geocoding.
	 * It hides the spinner, drops a marker on the stockist and zooms to 14 before revealing the
	 * frame, so the map never shows unpositioned.
	 */
	@Override
	public void displayMap(GoogleMap map) {
		progressBar.setVisibility(View.GONE);
		
		Address address = stockist.getAddress();
		
		LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
		
		map.addMarker(new MarkerOptions().position(latLng));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
		
		frame.setVisibility(View.VISIBLE);
	}

	/**
	 * Only hides the spinner; the map frame stays hidden, so the page shows no map.
	 */
	@Override
	public void handleGeocodeFailure(IOException ex) {
		progressBar.setVisibility(View.GONE);
	}
	
	@Override
	public String getAnalyticsName() {
		return "StockistDetail";
	}
	
}

/*
 * Modal screen that receives a list of addresses and a product range through its intent and shows
 * them in ChooseAddressFragment. It finishes with the address the fragment reports. Callers build
 * the intent with createIntent so that the extra keys match what onCreate reads.
 */
package com.norsazo.cooper.stockist;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.base.Extras;

import java.util.ArrayList;

/**
 * Lists the places a search matched (ChooseAddressFragment) and returns the one picked, read with
 * Extras.addressFromResult.
 */
public class ChooseAddressActivity extends BaseActivity implements ChooseAddressFragment.ChooseAddressFragmentListener {

	private static final String ADDRESSES_EXTRA = "com.norsazo.cooper.ADDRESSES";
	private static final String PRODUCT_RANGE_EXTRA = "com.norsazo.cooper.PRODUCT_RANGE";

	/**
	 * The addresses travel as a parcelable list; the product range is only handed on to the
	 * fragment.
	 */
	public static Intent createIntent(Context ctx, ArrayList<Address> addresses, String productRange) {
		Intent intent = new Intent(ctx, ChooseAddressActivity.class);
		intent.putParcelableArrayListExtra(ADDRESSES_EXTRA, addresses);
		intent.putExtra(PRODUCT_RANGE_EXTRA, productRange);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_choose_address);

		// Only on a first creation. After recreation the fragment manager restores the fragment
		// itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			ArrayList<Address> addresses = getIntent().getParcelableArrayListExtra(ADDRESSES_EXTRA);
			String productRange = getIntent().getStringExtra(PRODUCT_RANGE_EXTRA);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, ChooseAddressFragment.newInstance(addresses, productRange))
					.commit();
		}
	}

	@Override
	public void onAddressSelected(Address address) {
		// Extras puts the address into the result and finishes this activity.
		Extras.finishWithResultFromAddress(this, address);
	}

	@Override
	public boolean isModalWorkflow() {
		return true;
	}

	@Override
	public String getAnalyticsName() {
		// The fragment gives its own name.
		return null;
	}
}

/*
 * Modal screen that receives stockists and the search location through its intent and shows them
 * in ChooseStockistFragment. It finishes with the stockist the fragment reports. Callers build the
 * intent with createIntent so that the extra keys match what onCreate reads.
 */
package com.norsazo.cooper.stockist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.base.Extras;

import java.util.ArrayList;

/**
 * Lists the stockists (ChooseStockistFragment) and returns the one picked, read with
 * Extras.stockistFromResult.
 */
public class ChooseStockistActivity extends BaseActivity implements ChooseStockistFragment.ChooseStockistFragmentListener {

	private static final String STOCKISTS_EXTRA = "com.norsazo.cooper.STOCKISTS";
	private static final String SEARCH_LOCATION_EXTRA = "com.norsazo.cooper.SEARCH_LOCATION";

	/**
	 * The stockists travel as a parcelable list and the search location as a single parcelable.
	 */
	public static Intent createIntent(Context ctx, ArrayList<Stockist> stockists, GeoLocation searchLocation) {
		Intent intent = new Intent(ctx, ChooseStockistActivity.class);
		intent.putParcelableArrayListExtra(STOCKISTS_EXTRA, stockists);
		intent.putExtra(SEARCH_LOCATION_EXTRA, searchLocation);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_choose_stockist);

		// Only on a first creation. After recreation the restored fragment is kept, and adding it
		// again would stack a second copy.
		if (savedInstanceState == null) {
			ArrayList<Stockist> stockists = getIntent().getParcelableArrayListExtra(STOCKISTS_EXTRA);
			GeoLocation searchLocation = getIntent().getParcelableExtra(SEARCH_LOCATION_EXTRA);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, ChooseStockistFragment.newInstance(stockists, searchLocation))
					.commit();
		}
	}

	@Override
	public void stockistSelected(Stockist stockist) {
		// Extras puts the stockist into the result and finishes this activity.
		Extras.finishWithResultFromStockist(this, stockist);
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

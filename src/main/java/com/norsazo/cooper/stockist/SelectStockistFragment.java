package com.norsazo.cooper.stockist;

import java.util.ArrayList;

/**
 * A view of search results (the map or the list) that StockistResultsFragment hands each new set of
 * stockists to.
 */
public interface SelectStockistFragment {

	/**
	 * @param changedFromList true when the results come from a search the user typed or chose
	 *                        rather than from moving the map
	 */
	void updateStockists(ArrayList<Stockist> stockists, GeoLocation searchLocation, boolean changedFromList);
}

/*
 * Adapter for a sticky-header list. The constructor flattens the scrapbook items into rows in
 * section order, and the header id, view type and header title all follow from each row's class.
 * Views and enabled state come from the row objects, and the listener passed in is given to every
 * row.
 */
package com.norsazo.cooper.scrapbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.google.common.collect.Lists;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The scrapbook's rows under their headers: its products, its colours, and last the account with
 * the log-out button.
 */
public class ScrapbookListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Indexed by the header id from getHeaderId, so the order must stay products, colours,
     * account.
     */
    private static final int[] HEADER_TITLES = {
            R.string.scrapbook_products_header, R.string.scrapbook_colours_header, R.string.scrapbook_account_header};

    private final Context context;
    /**
     * Filled once in the constructor. The rows of each section sit together, since a sticky header
     * is shown for each run of equal header ids.
     */
    private final List<ScrapbookListItem> items = Lists.newArrayList();

    public ScrapbookListAdapter(Context context, DataLocalization dataLocalization,
                                List<ScrapbookDataController.ScrapbookItem> scrapbookItems,
                                SavedItemsRepository savedItemsRepository,
                                ScrapbookListItem.ScrapbookListItemListener listener) {
        this.context = context;
        // Two passes put all products before all colours, whatever order the scrapbook items
        // arrive in.
        for (ScrapbookDataController.ScrapbookItem item : scrapbookItems) {
            if (item.product != null) {
                items.add(new ScrapbookListItemProduct(context, dataLocalization, item, savedItemsRepository, listener));
            }
        }
        for (ScrapbookDataController.ScrapbookItem item : scrapbookItems) {
            // An item that has both a product and a colour appears only as a product, and one with
            // neither is dropped. Example: items [colour A, product P, empty] give the rows P, A,
            // log out.
            if (item.product == null && item.colour != Colour.NONE) {
                items.add(new ScrapbookListItemColour(context, dataLocalization, item.colour, savedItemsRepository, listener));
            }
        }
        // Always added, so getCount is at least 1 even for an empty scrapbook.
        items.add(new LogOutItem(context, listener));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ScrapbookListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three values getItemViewType can return: 0, 1 and 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The header id doubles as the view type, so a recycled convertView handed to a row always
        // comes from a row of the same class.
        return (int) getHeaderId(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(convertView, parent);
    }

    /**
     * 0 for products, 1 for colours, 2 for the account.
     */
    @Override
    public long getHeaderId(int position) {
        ScrapbookListItem item = getItem(position);
        // Any row that is neither a product nor a colour row counts as account, which here is only
        // LogOutItem.
        return item instanceof ScrapbookListItemProduct ? 0 : item instanceof ScrapbookListItemColour ? 1 : 2;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A recycled header view is reused; only its title is set again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_section_header, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.title)).setText(HEADER_TITLES[(int) getHeaderId(position)]);
        return convertView;
    }

    /**
     * The last row: logs the user out of the scrapbook.
     */
    private static class LogOutItem extends ScrapbookListItem {

        LogOutItem(Context context, ScrapbookListItemListener listener) {
            super(context, listener);
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_scrapbook_log_out_item, parent, false);
            }
            // The listener is set again on every bind because the view may be a recycled one.
            convertView.findViewById(R.id.log_out_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListener().onLogOut();
                }
            });
            return convertView;
        }

        @Override
        public boolean isEnabled() {
            // A tap on the row itself does nothing; only the log-out button acts.
            return false;
        }
    }
}

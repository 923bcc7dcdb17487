package com.norsazo.cooper.scrapbook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norsazo.colour.Colour;
import com.norsazo.saveditems.Saveable;

/**
 * A row of the scrapbook list: builds its own view and hands the user's actions to the listener.
 */
public abstract class ScrapbookListItem {

    /**
     * What the scrapbook screen does for its rows.
     */
    public interface ScrapbookListItemListener {
        /**
         * Called from the log-out row's button.
         */
        void onLogOut();

        /**
         * sender is the view that the save animation starts from.
         */
        void onSaveItem(Saveable saveable, View sender);

        /**
         * Called from a colour row's visualize button, with that row's colour.
         */
        void onVisualize(Colour colour);
    }

    private final Context context;
    private final ScrapbookListItemListener listener;

    /**
     * Only subclasses make rows.
     */
    protected ScrapbookListItem(Context context, ScrapbookListItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public ScrapbookListItemListener getListener() {
        return listener;
    }

    /**
     * convertView is a recycled view of the same kind of row, or null.
     */
    public abstract View getView(View convertView, ViewGroup parent);

    /**
     * Whether a tap on the row opens its details.
     */
    public abstract boolean isEnabled();
}

/*
 * Hosts the saved-items screen from its layout and, whenever the options menu is prepared, hides
 * the entry with id menu_saveditems.
 */
package com.norsazo.cooper.saveditems;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;

public class SavedItemsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_items);
    }

    @Override
    public String getAnalyticsName() {
        return null;
    }

    @Override
    public boolean isModalWorkflow() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retValue = super.onPrepareOptionsMenu(menu);
        MenuItem savedItemsItem = menu.findItem(R.id.menu_saveditems);

        // The entry is absent when the menu has none with that id; when it is found and hidden,
        // true is returned so the menu is still shown.
        if (savedItemsItem != null) {
            savedItemsItem.setVisible(false);
            retValue = true;
        }
        return retValue;
    }
}

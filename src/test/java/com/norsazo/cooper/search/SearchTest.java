/*
 * Exercises search from the home screen's menu. The search screen is started for a result and
 * built from that intent. It is driven by typing into its text field, and its sticky-header list
 * is read back as item texts. One test picks a colour and feeds the activity's result back to the
 * home screen; the other checks word matching, result order and the product checkbox.
 */
package com.norsazo.cooper.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.Extras;
import com.norsazo.cooper.colour.ColourDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Search over the served colours and products, from the home screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Types the term and returns the names of the results, in their order. */
    public static List<String> search(SearchActivity search, String term) throws Exception {
        // Once a search finishes, either the no-results text or the list wrapper becomes visible;
        // the wait below watches both.
        View noResults = search.findViewById(R.id.text_no_results);
        View results = search.findViewById(R.id.listwrapper);
        ((EditText) search.findViewById(R.id.editText_search)).setText(term);
        HomeScreen.idleUntil(() -> noResults.getVisibility() == View.VISIBLE || results.getVisibility() == View.VISIBLE);
        // The list is a sticky-header list, so its adapter is read from it rather than from a
        // plain ListView.
        ListAdapter adapter = ((StickyListHeadersListView) search.findViewById(R.id.list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item's `toString` gives the name the assertions compare.
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    private static SearchActivity openSearch(HomeActivity home) {
        // The search screen is opened through the home screen's menu, as a user would.
        shadowOf(home).clickMenuItem(R.id.menu_search);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(42, started.requestCode);
        // `setup` takes the activity through its full start-up lifecycle, using the intent the
        // home screen sent.
        return Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
    }

    @Test
    public void findsColoursFromTheMenuAndHandsThePickedOneBack() throws Exception {
        HomeActivity home = HomeScreen.start();
        SearchActivity search = openSearch(home);
        List<String> names = search(search, "white");
        // Exactly two served items match "white".
        assertEquals(2, names.size());
        // The row is located by name, so the click does not depend on the result order.
        int pure = names.indexOf("Pure White 00NN 93/000");
        ((StickyListHeadersListView) search.findViewById(R.id.list)).getWrappedList().performItemClick(null, pure, pure);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The result intent carries the picked colour's id, 102.
        assertEquals(102, Extras.colourIdFromResult(shadowOf(search).getResultIntent()));
        // the home screen opens the picked colour
        shadowOf(home).receiveResult(search.getIntent(), Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // Running the main looper lets the home screen's fragment change take effect before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof ColourDetailFragment);
    }

    @Test
    public void matchesEveryWordInAnyOrderNamesBeforeDescriptionsAndOnlyTheKindsChecked() throws Exception {
        SearchActivity search = openSearch(HomeScreen.start());
        // Case and word order do not matter, and the doubled space does not stop the two words
        // matching.
        assertEquals(List.of("Matt Emulsion Plus"), search(search, "EMULSION  matt"));
        // Colour codes are searched too, in any case.
        assertEquals(List.of("White Cotton 10YY 83/029"), search(search, "10yy"));
        // Satinwood by its name; High Gloss and Floor Paint by their descriptions
        List<String> wood = search(search, "wood");
        // Three items match, and the one matching by name comes before the two matching only by
        // description.
        assertEquals(3, wood.size());
        assertEquals("Satinwood", wood.get(0));
        ((CheckBox) search.findViewById(R.id.checkBox_search_products)).setChecked(false);
        // Unticking products empties the result, so all three "wood" matches were products.
        assertEquals(List.of(), search(search, "wood"));
        // An empty result shows the no-results text.
        assertEquals(View.VISIBLE, search.findViewById(R.id.text_no_results).getVisibility());
    }
}

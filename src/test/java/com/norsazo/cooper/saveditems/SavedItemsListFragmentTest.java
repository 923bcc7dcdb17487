/*
 * Drives the saved-items screen under Robolectric. setUp starts the home screen, opens the saved
 * items from its options menu, and saves one item of each of five kinds through the fragment's own
 * repository. It then pauses and resumes that screen so the list reloads. The helpers find a row
 * by the class of its saved item and tap it; `open` then resumes the home screen so it shows what
 * the tap handed over. One test checks the titled sections, the visualization launch, ordering
 * testers and deleting two rows; the other opens a colour, a scheme and a product in turn.
 */
package com.norsazo.cooper.saveditems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.ActionMode;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourScheme;
import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.colour.ColourDetailFragment;
import com.norsazo.cooper.colour.ColourSchemeDetailFragment;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.ordertesters.OrderTestersActivity;
import com.norsazo.cooper.product.ProductDetailsFragment;
import com.norsazo.cooper.visualizer.DecorationColour;
import com.norsazo.cooper.visualizer.VisualizationDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The saved items, opened from the home screen's options menu: each kind listed under its title,
 * one opened on the home screen, testers of a colour ordered, several deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedItemsListFragmentTest {

    /**
     * Controller of the home activity, kept so the tests can pause and resume it after the saved
     * screen closes.
     */
    private ActivityController<HomeActivity> home;
    private Application app;
    /**
     * Controller of the saved-items activity; `openSavedItems` replaces it each time the screen is
     * opened again.
     */
    private ActivityController<?> saved;
    /**
     * The list fragment of the current saved screen; its repositories are also used to seed and
     * count the saved items.
     */
    private SavedItemsListFragment list;

    @Before
    public void setUp() throws Exception {
        home = HomeScreen.startController();
        app = home.get().getApplication();
        // Must run before seeding, because the repository and colour repository are taken from the
        // fragment it finds.
        openSavedItems();
        SavedItemsRepository repository = list.savedItemsRepository;
        // A small blank bitmap is enough for the image; the visualization carries one decoration
        // colour.
        repository.saveNewVisualization(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), null,
                Collections.singletonList(new DecorationColour(104, false, true)));
        repository.saveItem(list.colourRepository.getColourWithId(102));
        // Takes the first scheme of colour 101, so at least one scheme must exist for that colour.
        repository.saveItem(list.colourRepository.getSchemesForColourId(101).get(0));
        repository.saveItem(new SavedItemsRepository.ColourSelection(Arrays.asList(101, 105)));
        // The product is saved with a colour set through its public field before saving.
        SavedItemsRepository.ProductWithColour product = new SavedItemsRepository.ProductWithColour("P100");
        product.colour = list.colourRepository.getColourWithId(103);
        repository.saveItem(product);
        // the screen shows them when the user comes back to it
        saved.pause().resume();
    }

    private void openSavedItems() throws Exception {
        // `clickMenuItem` answers true only when the menu item was handled, so a missing menu
        // entry fails here.
        assertTrue(shadowOf(home.get()).clickMenuItem(R.id.menu_saveditems));
        // The menu click starts an activity; its intent is taken from the application and launched
        // as the new saved screen.
        saved = HomeScreen.launch(shadowOf(app).getNextStartedActivity());
        assertEquals("Saved items", saved.get().getTitle().toString());
        // The cast to SavedItemsActivity gives access to its support fragment manager, where the
        // list fragment lives.
        list = (SavedItemsListFragment) ((SavedItemsActivity) saved.get()).getSupportFragmentManager()
                .findFragmentById(R.id.saved_items_list);
    }

    /**
     * Fetched anew on each call, so counts and items reflect the list after a reload or a delete.
     */
    private SavedItemsListFragment.SavedItemsListAdapter rows() {
        return list.getListAdapter();
    }

    /**
     * Scans from the top and answers the first row whose saved item is of that class. For example,
     * in the fresh list the colour sits at 4, after the order-testers row, the visualization
     * section and the colour title. If no row matches, it throws AssertionError so the test fails.
     */
    private int positionOf(Class<?> kind) {
        for (int i = 0; i < rows().getCount(); i++) {
            if (kind.isInstance(rows().getSavedItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no " + kind);
    }

    /** Taps the row of this kind; answers the screen the home screen shows when the user is back. */
    private Fragment open(Class<?> kind) throws InterruptedException {
        ListView listView = list.getListView();
        // The position doubles as the row id here.
        listView.performItemClick(null, positionOf(kind), positionOf(kind));
        // Opening any of these kinds closes the saved screen; only a visualization keeps it open.
        assertTrue(saved.get().isFinishing());
        // Resuming the home screen is when it picks up the item the tap handed to it.
        home.pause().resume();
        HomeScreen.idleUntil(() -> true);
        return home.get().getSupportFragmentManager().findFragmentById(R.id.home_content);
    }

    @Test
    public void listsEachKindOpensOneAndDeletesSeveral() throws Exception {
        // Section titles are read from resources, so the test follows whatever the strings hold.
        List<String> titles = Arrays.asList(app.getString(R.string.title_saved_visualizations), app.getString(R.string.title_saved_colours),
                app.getString(R.string.title_saved_colour_schemes), app.getString(R.string.title_saved_colour_selections),
                app.getString(R.string.title_saved_products));
        // the order-testers row, then each kind under its title
        assertEquals(11, rows().getCount());
        // Kinds in the order their sections appear. With one item each, section i has its title at
        // 1 + 2i and its item at 2 + 2i. The scheme section (i = 2), for example, has its title at
        // 5 and its scheme at 6. The order-testers row, 5 titles and 5 items make the 11 counted
        // above.
        Class<?>[] kinds = {SavedItemsRepository.Visualization.class, Colour.class, ColourScheme.class,
                SavedItemsRepository.ColourSelection.class, SavedItemsRepository.ProductWithColour.class};
        for (int i = 0; i < kinds.length; i++) {
            // A title row's view is built without a recycled view, and its text is read from
            // android.R.id.title.
            assertEquals(titles.get(i), ((android.widget.TextView) rows().getView(1 + 2 * i, null, list.getListView())
                    .findViewById(android.R.id.title)).getText().toString());
            assertTrue(kinds[i].isInstance(rows().getSavedItem(2 + 2 * i)));
        }

        // a visualization opens its own screen; the list stays
        list.getListView().performItemClick(null, positionOf(SavedItemsRepository.Visualization.class), 0);
        // A visualization row starts its own detail activity instead of handing the item to the
        // home screen.
        assertEquals(VisualizationDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // So, unlike other kinds, the saved screen is not closed.
        assertFalse(saved.get().isFinishing());

        // a ticked colour's testers can be ordered; ticking another row too, both are deleted
        rows().getView(positionOf(Colour.class), null, list.getListView()).findViewById(R.id.checkbox).performClick();
        // Ticking a checkbox starts an action mode, which the fragment holds in a field read here
        // reflectively.
        java.lang.reflect.Field field = SavedItemsListFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list);
        // With one colour ticked, the order-samples action is visible.
        assertTrue(mode.getMenu().findItem(R.id.menu_order_samples).isVisible());
        // The action is invoked directly on the fragment. It puts one item in the basket and
        // starts the order-testers screen.
        list.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_order_samples));
        assertEquals(1, list.basket.getItemCount());
        assertEquals(OrderTestersActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The action mode stays open, so ticking the scheme adds a second row to the same
        // selection.
        rows().getView(positionOf(ColourScheme.class), null, list.getListView()).findViewById(R.id.checkbox).performClick();
        list.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_delete));
        // From 11 rows, the two deleted items and the two titles of their now empty sections go:
        // 11 − 4 = 7.
        assertEquals(7, rows().getCount());
        // The repository itself drops to 5 − 2 = 3 saved items.
        assertEquals(3, list.savedItemsRepository.getSavedItemsCount());

        // After the delete the rows have moved; `positionOf` finds the selection anew, and the
        // home screen shows it as a scheme detail.
        assertTrue(open(SavedItemsRepository.ColourSelection.class) instanceof ColourSchemeDetailFragment);
    }

    @Test
    public void eachKindOpensItsScreen() throws Exception {
        // Paired by index with the screens below: each saved kind and the home-screen fragment it
        // should open.
        Class<?>[] kinds = {Colour.class, ColourScheme.class, SavedItemsRepository.ProductWithColour.class};
        Class<?>[] screens = {ColourDetailFragment.class, ColourSchemeDetailFragment.class, ProductDetailsFragment.class};
        for (int i = 0; i < kinds.length; i++) {
            // Opening an item closes the saved screen, so every pass after the first reopens it
            // from the menu.
            if (i > 0) {
                openSavedItems();
            }
            assertTrue(screens[i].isInstance(open(kinds[i])));
        }
        // handed out once: the home screen coming back again keeps what it shows
        Fragment shown = home.get().getSupportFragmentManager().findFragmentById(R.id.home_content);
        // A second resume of the home screen must not apply the handed item again.
        home.pause().resume();
        HomeScreen.idleUntil(() -> true);
        // Identity, not equality: the very same fragment instance must still be shown.
        assertTrue(shown == home.get().getSupportFragmentManager().findFragmentById(R.id.home_content));
    }
}

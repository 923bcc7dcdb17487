/*
 * Runs the products features end to end from the home activity that HomeScreen starts. The tests
 * cover browsing categories, answering the product finder and filtering the all-products grid in
 * its dialog. They also open a product's details and documents, and list and save products for a
 * colour. texts and find walk the view tree for shown text, laying out lists first so their rows
 * exist. click uses them to click a button, answer or row by its label, then idles the main
 * looper. The last test also visits the paint calculator activity and returns, then reads the
 * saved row from the saved_items database.
 */
package com.norsazo.cooper.product;

import static com.norsazo.cooper.HomeScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.colour.ColourDetailFragment;
import com.norsazo.cooper.colour.ColourListFragment;
import com.norsazo.cooper.commerce.ProductSkuGridFragment;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.paintcalculator.PaintCalculatorActivity;
import com.norsazo.cooper.visualizer.LaunchingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The products' jobs, each from the app's start: the products tab, or the colour detail that opens a colour's products. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {

    /**
     * Kept so the last test can pause and resume the home activity around the calculator.
     */
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;

    @Before
    public void start() throws Exception {
        homeController = HomeScreen.startController();
        home = homeController.get();
    }

    /** The texts shown in the view and under it. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Lists create row views only after measure and layout, so each list is laid out at a
        // fixed 1080 × 4000 pixels before its children are read.
        if (view instanceof AbsListView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 4000);
        }
        // Only TextViews that are shown count, and Button texts are included because Button is a
        // TextView.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        // Texts come out depth first, in child order.
        return texts;
    }

    private static TextView find(View view, String text) {
        // a colour chip's text is its name, then its code
        if (view instanceof TextView && view.isShown()
                && (((TextView) view).getText().toString() + "\n").startsWith(text + "\n")) {
            return (TextView) view;
        }
        // Depth first: the first match wins, so a label shown twice resolves to the earlier one in
        // child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks what shows this text on the screen: a button, an answer, or a list's or grid's row. */
    public static void click(HomeActivity home, String text) {
        View root = home.findViewById(R.id.home_content);
        // Called for its side effect of laying out every list under the root before the search;
        // the returned list is ignored.
        texts(root); // lays the lists out
        View view = find(root, text);
        if (view == null) {
            // The message lists every text on screen, to show what was there instead.
            throw new AssertionError("No " + text + " in " + texts(root));
        }
        // Climbs from the text up through its ancestors until one handles clicks or sits directly
        // in a list; a row is clicked through its list so the item listener receives its position
        // and id.
        for (; ; view = (View) view.getParent()) {
            ViewParent parent = view.getParent();
            if (view.hasOnClickListeners()) {
                view.performClick();
                break;
            } else if (parent instanceof AbsListView) {
                AbsListView list = (AbsListView) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        // Idling runs the transactions and callbacks posted by the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openProductsTab() {
        HomeScreen.openTab(home, R.string.title_tab_products_bar);
    }

    /** A colour's detail, the screen that opens its products, and the products for the colour. */
    private void openProductsForColour(int colourId) {
        // Shows the colour's detail directly, then opens its products with the find products
        // button.
        home.transitionToFragment(ColourDetailFragment.newInstance(colourId));
        shown(home).getView().findViewById(R.id.find_products_button).performClick();
        assertTrue(shown(home) instanceof ProductListForColourFragment);
    }

    @Test
    public void browsesTheCategoriesToAProduct() {
        openProductsTab();
        click(home, "Browse products");
        assertTrue(shown(home) instanceof ProductCategoryListFragment);
        // The category row's label carries its product count.
        click(home, "Interior (3)");
        // The shown list's texts are the product names, in alphabetical order.
        assertEquals(List.of("Floor Paint", "Matt Emulsion Plus", "Silk Emulsion"), texts(shown(home).getView()));
        click(home, "Silk Emulsion");
        ProductDetailsFragment details = shown(home);
        assertEquals("Silk Emulsion", ((TextView) details.getView().findViewById(R.id.productName)).getText().toString());
    }

    @Test
    public void findsProductsByAnsweringTheFinder() {
        openProductsTab();
        click(home, "Find a product");
        // Answers go through the same click helper as rows and buttons.
        click(home, "Walls and ceilings");
        click(home, "Matt");
        List<String> shownTexts = texts(shown(home).getView());
        assertTrue(shownTexts.contains("Matt Emulsion Plus"));
        // The Matt answer leaves out the silk and gloss products.
        assertTrue(!shownTexts.contains("Silk Emulsion") && !shownTexts.contains("High Gloss"));
        click(home, "Matt Emulsion Plus");
        assertTrue(shown(home) instanceof ProductDetailsFragment);
    }

    @Test
    public void filtersTheGridOfAllProductsInTheDialog() {
        // the products tab's grid when the configuration has no products menu
        home.transitionToFragment(ProductGridFragment.newInstance(null, true));
        // The result is unused; the dialog is then looked up by the tag
        // ProductFilterDialogFragment.
        shown(home);
        ProductFilterDialogFragment dialog = (ProductFilterDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("ProductFilterDialogFragment");
        // The answer's TextView is clicked directly, in the dialog's own window rather than under
        // home_content.
        find(dialog.getDialog().getWindow().getDecorView(), "Wood and metal").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> grid = texts(shown(home).getView());
        // Only the two products for this answer remain in the grid.
        assertEquals(List.of("High Gloss", "Satinwood"), grid);
    }

    @Test
    public void showsAProductsDetailsDocumentsAndBasketAndSavesIt() {
        // Granted on the shadow application before any screen opens, so checks for the storage
        // write permission pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openProductsTab();
        click(home, "Browse products");
        click(home, "Interior (3)");
        click(home, "Matt Emulsion Plus");
        ViewGroup attributes = shown(home).getView().findViewById(R.id.attribute_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < attributes.getChildCount(); i++) {
            // Each attribute row's first text is its title.
            titles.add(texts(attributes.getChildAt(i)).get(0));
        }
        // in the configuration's order (productAttributeNames)
        assertEquals(List.of("Benefits", "Pack sizes", "Finish", "Coverage", "Application", "Number of coats",
                "Drying time", "Cleaning up", "Product datasheet", "Safety datasheet"), titles);

        click(home, "Product datasheet");
        // The started intent wraps the viewer intent in EXTRA_INTENT, and the inner intent is the
        // one checked.
        Intent viewer = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("http://localhost:18089/data/docs/datasheet.pdf", viewer.getDataString());

        click(home, "Save product");
        // Saving shows a confirmation text on the same screen.
        assertTrue(texts(shown(home).getView()).contains("Product saved"));
        click(home, "Add to basket");
        // Add to basket opens the SKU grid.
        assertTrue(shown(home) instanceof ProductSkuGridFragment);
    }

    @Test
    public void listsTheProductsForAColour() {
        openProductsForColour(109);
        List<String> products = texts(shown(home).getView());
        // The first text is skipped, so only the product names are compared, in the order the
        // screen lists them for the colour.
        assertEquals(List.of("Matt Emulsion Plus", "Silk Emulsion", "Floor Paint", "High Gloss", "Satinwood",
                "Exterior Primer"), products.subList(1, products.size()));
        click(home, "High Gloss");
        ProductDetailsFragment details = shown(home);
        // Details opened from a colour show the colour chip.
        assertTrue(details.getView().findViewById(R.id.productColour).isShown());
    }

    @Test
    public void savesAProductInAPickedColourWithThePaintItNeeds() throws Exception {
        openProductsForColour(109);
        click(home, "Silk Emulsion");
        // the colour chip picks another colour for the product
        shown(home).getView().findViewById(R.id.productColour).performClick();
        assertTrue(shown(home) instanceof ColourListFragment);
        click(home, "Charcoal");
        // The chip's text holds the picked colour's name and code on two lines.
        assertTrue(texts(shown(home).getView()).contains("Charcoal\n00NN 13/000"));
        click(home, "See it on a wall");
        // Visualising starts LaunchingActivity, checked by class name on the next started intent.
        assertEquals(LaunchingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        click(home, "Save product");
        // Saving from a colour opens a confirmation screen rather than showing a message.
        assertTrue(shown(home) instanceof ProductSaveConfirmationFragment);
        click(home, "How much do I need?");
        // The home activity is paused while the calculator activity takes the foreground.
        homeController.pause();
        PaintCalculatorActivity calculator = HomeScreen.next();
        ListView surfaces = calculator.findViewById(android.R.id.list);
        shadowOf(surfaces).populateItems();
        surfaces.performItemClick(surfaces.getChildAt(0), 0, 0); // add a surface: 4 m by 3 m
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the measuring dialog as it opened keeps the 4 m by 3 m surface, giving 12 m².
        shadowOf(Looper.getMainLooper()).idle();
        calculator.finish();
        // Home is resumed only after the calculator has finished, and its screen then shows the
        // quantity: 12 m² / 12 = 1.0 L.
        homeController.resume();
        assertTrue(texts(shown(home).getView()).contains("Estimated quantity: 1.0L")); // 12 m² a litre

        click(home, "Save");
        assertTrue(texts(shown(home).getView()).contains("Product saved"));
        // Opened read-only at the app's database path; try-with-resources closes the cursor first
        // and then the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(home.getDatabasePath("saved_items.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor saved = db.rawQuery("SELECT product_id, volume, colour_id FROM saved_items JOIN saved_colour USING (item_id) WHERE product_id IS NOT NULL", null)) {
            // The join keeps only saved items that have a colour row and a product, and the first
            // row is expected to be the product just saved.
            assertTrue(saved.moveToFirst());
            assertEquals("P101", saved.getString(0));
            // The stored volume is the 1.0 L from the calculator.
            assertEquals(1.0, saved.getDouble(1), 1e-9);
            assertEquals(105, saved.getInt(2)); // Charcoal
        }
    }
}

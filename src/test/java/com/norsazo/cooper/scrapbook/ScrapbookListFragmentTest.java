/*
 * Robolectric tests that drive the home activity's scrapbook tab through its views. setUp starts
 * the home screen and opens the tab. logIn fills and submits the log-in form, and loggedIn reads
 * the result from two view visibilities. Each test then waits with HomeScreen.idleUntil for a
 * dialog, visibility or adapter state. One test swaps the thread's uncaught-exception handler to
 * collect crashes from answers that arrive after the tab is left, and waitForTheService reaches
 * the controller's private service by reflection so it can wait for that service to go quiet.
 */
package com.norsazo.cooper.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.account.AccountType;
import com.norsazo.cooper.colour.ColourDetailFragment;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.project.ProjectScreens;
import com.norsazo.cooper.visualizer.LaunchingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The scrapbook tab: logging in to the account service, the scrapbook's products and colours,
 * saving one here, opening one, and logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrapbookListFragmentTest {

    private HomeActivity home;
    /**
     * logIn and loggedIn read their views through this field, so it must point at the tab
     * currently shown; the second test reassigns it after reopening the tab.
     */
    private ScrapbookListFragment scrapbook;

    @Before
    public void setUp() throws Exception {
        home = HomeScreen.start();
        scrapbook = (ScrapbookListFragment) HomeScreen.openTab(home, R.string.title_scrapbook_list);
    }

    /**
     * Each form field is a ViewGroup whose child at index 1 is the EditText. Both texts are set
     * before the click, because the click is what sends them.
     */
    private void logIn(String email, String password) {
        View form = scrapbook.getView().findViewById(R.id.not_logged_in_view);
        ((EditText) ((ViewGroup) form.findViewById(R.id.email_field)).getChildAt(1)).setText(email);
        ((EditText) ((ViewGroup) form.findViewById(R.id.password_field)).getChildAt(1)).setText(password);
        form.findViewById(R.id.log_in_button).performClick();
    }

    /**
     * Both conditions are required, so a screen showing neither view, or both, counts as not
     * logged in.
     */
    private boolean loggedIn() {
        return scrapbook.getView().findViewById(R.id.logged_in_view).getVisibility() == View.VISIBLE
                && scrapbook.getView().findViewById(R.id.not_logged_in_view).getVisibility() == View.GONE;
    }

    @Test
    public void aRefusedLogInLeavesTheFormWithTheService() throws Exception {
        // The dialog shown before the log-in is kept so the wait can tell a new dialog from it.
        // The progress dialog that the request shows first is also skipped, which leaves only the
        // error dialog to end the wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        logIn("ann@example.com", "scrapbook2");
        HomeScreen.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(home.getString(R.string.santamaria_credentials_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, scrapbook.getView().findViewById(R.id.not_logged_in_view).getVisibility());
        assertEquals(View.GONE, scrapbook.getView().findViewById(R.id.logged_in_view).getVisibility());
    }

    /** Waits until the account service has answered, and the app's main thread has taken the answer. */
    private void waitForTheService() throws Exception {
        // The private field is looked up by name, so renaming it in ScrapbookDataController makes
        // getDeclaredField throw NoSuchFieldException.
        Field service = ScrapbookDataController.class.getDeclaredField("webService");
        service.setAccessible(true);
        ProjectScreens.awaitServiceQuiet(service.get(scrapbook.scrapbookDataController));
    }

    @Test
    public void failuresThatComeAfterTheTabIsLeftShowNothing() throws Exception {
        // RxJava hands a crash in a subscriber's error path to the thread, which would end the app
        Thread.UncaughtExceptionHandler app = Thread.currentThread().getUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        // Each crash is collected here instead of ending the run.
        Thread.currentThread().setUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        // a refused log-in
        logIn("ann@example.com", "scrapbook2");
        // The tab is left before the service answers, so the refusal arrives after the tab is
        // gone.
        HomeScreen.openTab(home, R.string.title_tab_connect);
        waitForTheService();
        // a scrapbook that names a colour the service no longer has fails to load
        scrapbook = (ScrapbookListFragment) HomeScreen.openTab(home, R.string.title_scrapbook_list);
        logIn("ben@example.com", "scrapbook3");
        // Waiting until logged in means the scrapbook load has started before the tab is left.
        HomeScreen.idleUntil(this::loggedIn);
        HomeScreen.openTab(home, R.string.title_tab_connect);
        waitForTheService();
        // the last dialog is the load's progress, closed with the tab; no error follows it
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(last instanceof ProgressDialog && !last.isShowing());
        // The app's handler is put back before the crash list is checked.
        Thread.currentThread().setUncaughtExceptionHandler(app);
        // List.equals compares elements, so an empty ArrayList equals List.of().
        assertEquals(List.of(), crashes);
    }

    @Test
    public void logsInListsSavesOpensAndLogsOut() throws Exception {
        logIn("ann@example.com", "scrapbook1");
        StickyListHeadersListView list = scrapbook.getView().findViewById(R.id.list_view);
        // The adapter is set only after the load, so both conditions are awaited.
        HomeScreen.idleUntil(() -> loggedIn() && list.getAdapter() != null);

        // the known product with its colour, the known colour, then the account
        ScrapbookListAdapter rows = (ScrapbookListAdapter) list.getAdapter();
        // The three rows are the product, the colour, then the account row.
        assertEquals(3, rows.getCount());
        ScrapbookDataController.ScrapbookItem product = ((ScrapbookListItemProduct) rows.getItem(0)).getScrapbookItem();
        assertEquals("P100", product.product.getProductCode());
        assertEquals(110, product.colour.getId());
        Colour colour = ((ScrapbookListItemColour) rows.getItem(1)).getColour();
        assertEquals(109, colour.getId());

        // A null convertView makes the adapter build a fresh row, whose save button acts on row 0.
        rows.getView(0, null, list).findViewById(R.id.save_button).performClick();
        // The expected item is built with the same code and colour, so isItemSaved matches the
        // row's product.
        SavedItemsRepository.ProductWithColour saved = new SavedItemsRepository.ProductWithColour("P100");
        saved.colour = product.colour;
        HomeScreen.idleUntil(() -> scrapbook.savedItemsRepository.isItemSaved(saved));

        rows.getView(1, null, list).findViewById(R.id.visualize_button).performClick();
        assertEquals(LaunchingActivity.class.getName(), shadowOf(home.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Position 1 is the colour row; clicking it opens the colour's detail screen.
        list.getWrappedList().performItemClick(null, 1, 1);
        HomeScreen.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof ColourDetailFragment);
        // back on the scrapbook, the stored log-in is used again
        home.onBackPressed();
        // The list is awaited again on returning, and the view is looked up afresh rather than
        // reusing the old list.
        HomeScreen.idleUntil(() -> loggedIn() && ((StickyListHeadersListView) scrapbook.getView().findViewById(R.id.list_view)).getAdapter() != null);

        StickyListHeadersListView again = scrapbook.getView().findViewById(R.id.list_view);
        ((ScrapbookListAdapter) again.getAdapter()).getView(2, null, again).findViewById(R.id.log_out_button).performClick();
        HomeScreen.idleUntil(() -> !loggedIn());
        assertFalse(scrapbook.accountControllerFactory.getAccountControllerWithType(AccountType.SCRAPBOOK).hasStoredCredentials());
    }
}

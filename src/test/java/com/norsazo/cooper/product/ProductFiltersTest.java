/*
 * Walks the product finder's question tree, loaded from the bundled product_filters asset, first
 * through FilterProductsFiltersAdapter as the wizard list and then through
 * ProductFilterDialogFragment. The answer helper finds an answer by its text anywhere under a view
 * and clicks it, so each test follows the tree one answer at a time. After each step the tests
 * check the product code sets passed to onFiltersChanged and the number of rows in the wizard
 * list. In the dialog they check the question, the title and the back button. The dialog test also
 * pauses and resumes its host activity, then expects the dialog to start again from the first
 * question.
 */
package com.norsazo.cooper.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norsazo.base.JsonFileAccess;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.AndroidAssetsAccessor;
import com.norsazo.cooper.infrastructure.JsonProductFilterRepository;
import com.norsazo.product.CategoryEntry;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Walking the product finder's question tree (bundled product_filters), in the wizard list and the dialog. */
@RunWith(RobolectricTestRunner.class)
public class ProductFiltersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last argument names the asset the tree is read from, in the language the lambda returns.
     */
    private final JsonProductFilterRepository filterRepo = new JsonProductFilterRepository(
            new JsonFileAccess(new AndroidAssetsAccessor(app, "json/")), () -> "en", "product_filters");
    /**
     * Loaded once per test instance, and JUnit builds a new instance for each test.
     */
    private final CategoryEntry filters = filterRepo.getProductFilters();

    /** Clicks the answer with this text among the views under the parent. */
    private static void answer(View parent, String text) {
        // contentEquals compares the text as a CharSequence, so styled text still matches; a
        // TextView without its own click listener passes the click to its parent.
        if (parent instanceof TextView && text.contentEquals(((TextView) parent).getText())) {
            ((View) (parent.hasOnClickListeners() ? parent : parent.getParent())).performClick();
        } else if (parent instanceof ViewGroup) {
            // The search continues through all children after a match, so every view with this
            // text gets clicked.
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                answer(((ViewGroup) parent).getChildAt(i), text);
            }
        }
    }

    @Test
    public void theWizardFollowsEachAnswerToItsQuestionOrProductsAndStartsAgainWhenCleared() {
        // Each onFiltersChanged call is appended here, so index n is the nth change, counting the
        // one made while the adapter is built as index 0.
        List<Set<String>> filtered = new ArrayList<>();
        int[] finished = {0};
        FilterProductsFiltersAdapter adapter = new FilterProductsFiltersAdapter(app, new FilterProductsFiltersAdapter.ProductFiltersListener() {
            @Override public void onAnswerFilterQuestion(CategoryEntry category) {
            }

            @Override public void onAnsweredAllFilterQuestions() {
                finished[0]++;
            }

            @Override public void onFiltersChanged(Set<String> ids) {
                filtered.add(ids);
            }
        }, filterRepo);
        // Parent for getView; no view is passed for reuse, so each call inflates a fresh row.
        ViewGroup parent = new FrameLayout(app);
        // The change made on construction carries null: no filter yet.
        assertNull(filtered.get(0));
        // Only the first question shows.
        assertEquals(1, adapter.getCount());

        answer(adapter.getView(0, null, parent), "Walls and ceilings");
        assertEquals(ImmutableSet.of("P100", "P101"), filtered.get(1));
        assertEquals(3, adapter.getCount()); // clear, the question, its follow-up
        // The follow-up question is row 2, after the clear row and the first question.
        answer(adapter.getView(2, null, parent), "Silk");
        assertEquals(ImmutableSet.of("P101"), filtered.get(2));
        // Answering the follow-up reaches products, so the wizard reports that every question has
        // been answered.
        assertEquals(1, finished[0]);

        // another answer to the first question drops its follow-up
        View first = adapter.getView(1, null, parent);
        // Clicking the question's layout reopens it for a different answer.
        first.findViewById(R.id.question_layout).performClick();
        answer(adapter.getView(1, null, parent), "Wood and metal");
        assertEquals(ImmutableSet.of("P200", "P201"), filtered.get(3));
        // Two rows, clear and the first question, because this answer leads straight to products.
        assertEquals(2, adapter.getCount());

        adapter.getView(0, null, parent).performClick(); // clear
        // Clearing reports null again and goes back to the single first question.
        assertNull(filtered.get(4));
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void theDialogAsksTheFollowUpGoesBackAndEndsWithTheAnswersProducts() {
        // A plain FragmentActivity, set up to the resumed state, hosts the dialog.
        ActivityController<FragmentActivity> activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = activity.get();
        List<List<String>> found = new ArrayList<>();
        ProductFilterDialogFragment dialog = new ProductFilterDialogFragment();
        // The dialog gets the same tree that the wizard adapter reads.
        dialog.setProductFilters(filters);
        dialog.setProductFilterDialogListener(new ProductFilterDialogFragment.ProductFilterDialogListener() {
            @Override public void onCancelClick(DialogFragment d) {
            }

            @Override public void onShowAllProductsClick(DialogFragment d) {
            }

            @Override public void onFilterComplete(DialogFragment d, List<String> productIds) {
                found.add(productIds);
            }
        });
        dialog.show(host.getSupportFragmentManager(), null);
        // Idling lets the show transaction run, so the dialog and its views exist.
        shadowOf(Looper.getMainLooper()).idle();
        // The root view of the answer buttons reaches the title, the question and the back button
        // in the dialog's window.
        View view = dialog.getDialog().findViewById(R.id.answer_buttons).getRootView();
        TextView title = view.findViewById(R.id.label_title);
        TextView question = view.findViewById(R.id.label_question);
        assertEquals("Question 1", title.getText().toString());

        answer(view, "Walls and ceilings");
        assertEquals("Question 2", title.getText().toString());
        assertEquals("Which finish do you want?", question.getText().toString());
        view.findViewById(R.id.button_back).performClick();
        assertEquals("What are you painting?", question.getText().toString());
        // The back button is hidden while the first question shows.
        assertEquals(View.GONE, view.findViewById(R.id.button_back).getVisibility());

        // paused on the follow-up, the dialog starts again from the first question
        answer(view, "Walls and ceilings");
        activity.pause().resume();
        assertEquals("What are you painting?", question.getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.button_back).getVisibility());

        answer(view, "Wood and metal");
        // onFilterComplete is called exactly once, with the products for the Wood and metal
        // answer.
        assertEquals(List.of(List.of("P200", "P201")), found);
    }
}

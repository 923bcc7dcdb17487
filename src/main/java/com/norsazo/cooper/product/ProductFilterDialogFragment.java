/*
 * Walks the user through a tree of filter questions rooted at productFilters. Each question is a
 * CategoryEntry whose children become answer buttons, and an answer either leads to a single
 * follow-up question or carries the product codes to filter by. currentQuestion is the question on
 * screen, and answeredQuestions stacks the earlier ones for the back button. setProductFilters and
 * setProductFilterDialogListener must be called before the dialog is shown: displayQuestion draws
 * nothing without filters, and the dialog buttons report to the listener.
 */
package com.norsazo.cooper.product;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseDialogFragment;
import com.norsazo.cooper.infrastructure.AlertDialogs;
import com.norsazo.product.CategoryEntry;

import java.util.List;
import java.util.Stack;

/**
 * This dialog is used to apply extra filtering to the list of products. It contains a series of questions and
 * depending on which one the user selects, more questions may be asked. Eventually, a final list of product
 * IDs are provided to the listener, which can then display those products to the user.
 *
 */
public class ProductFilterDialogFragment extends BaseDialogFragment {

    private static final String TAG = "ProductFilterDialogFragment";
    private CategoryEntry productFilters;
    private CategoryEntry currentQuestion = null;
    private Stack<CategoryEntry> answeredQuestions;
    private ProductFilterDialogFragment.ProductFilterDialogListener listener;

    private TextView title;
    private TextView question;
    private ViewGroup answerButtons;
    private Button backButton;

    public void setProductFilterDialogListener(ProductFilterDialogFragment.ProductFilterDialogListener listener) {
        this.listener = listener;
    }

    public void setProductFilters(CategoryEntry productFilters) {
        this.productFilters = productFilters;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = AlertDialogs.newCustomTitleBuilder(getActivity(), getString(R.string.title_filters_dialog), R.drawable.ic_action_filter);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_filter_question, null);

        title = (TextView) view.findViewById(R.id.label_title);
        question = (TextView) view.findViewById(R.id.label_question);
        answerButtons = (ViewGroup) view.findViewById(R.id.answer_buttons);
        backButton = (Button) view.findViewById(R.id.button_back);

        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The back button is only visible from question 2 onwards, so the stack holds at
                // least one question when this pops.
                currentQuestion = answeredQuestions.pop();
                displayQuestion();
            }
        });

        builder.setView(view);

        createQuestions();
        displayQuestion();

        builder.setPositiveButton(R.string.button_filter_show_all,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Both dialog buttons clear the question state before notifying the listener; it
                // is rebuilt only when createQuestions runs again.
                currentQuestion = null;
                answeredQuestions = new Stack<CategoryEntry>();
                listener.onShowAllProductsClick(ProductFilterDialogFragment.this);
            }
        });

        builder.setNegativeButton(R.string.button_filter_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                currentQuestion = null;
                answeredQuestions = new Stack<CategoryEntry>();
                listener.onCancelClick(ProductFilterDialogFragment.this);
            }
        });

        return builder.create();
    }

    private void createQuestions() {
        answeredQuestions = new Stack<CategoryEntry>();
        currentQuestion = productFilters;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts again from the root question, dropping earlier answers.
        // displayQuestion redraws the dialog for the reset state.
        createQuestions();
        displayQuestion();
    }

    private void displayQuestion() {

        // Nothing is drawn until setProductFilters has supplied a root and a current question
        // exists; otherwise the views keep what they showed before.
        if(productFilters != null && currentQuestion != null) {

            // The question number is the count of answered questions plus one, so two pushed
            // questions show question 3.
            int questionNumber = answeredQuestions.size() + 1;

            title.setText(getResources().getString(R.string.title_filters_question, questionNumber));
            question.setText(currentQuestion.getName());

            // The previous question's buttons are removed first; each new button's tag holds its
            // answer, so the shared click code can read it back.
            answerButtons.removeAllViews();
            for (CategoryEntry answer : currentQuestion.getChildEntries()) {
                Button button = new Button(getActivity());
                button.setText(answer.getName());
                button.setTag(answer);
                button.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        handleSelection((CategoryEntry) view.getTag());
                    }
                });
                answerButtons.addView(button);
            }

            // The first question has nothing to go back to, so the back button is hidden there.
            if (questionNumber > 1) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }
        }
    }

    private void handleSelection(CategoryEntry chosenAnswer) {

        // An answer with exactly one child makes that child the next question and pushes the
        // current one for back navigation. Otherwise, an answer with product codes sends them to
        // the listener, and an answer with neither is only logged, leaving the dialog on the same
        // question. An answer with two or more children falls through to the product-code test.
        if (chosenAnswer.getChildEntries().size() == 1) {
            answeredQuestions.push(currentQuestion);
            currentQuestion = chosenAnswer.getChildEntries().get(0);
            displayQuestion();
        } else if (chosenAnswer.getProductCodes().size() > 0) {
            listener.onFilterComplete(this, chosenAnswer.getProductCodes());
        } else {
            Log.e(TAG, "Unexpected category entry (with no following question nor any product IDs) found in product filters");
        }
    }

    @Override
    public String getAnalyticsName() {
        return "ProductFilter";
    }

    public interface ProductFilterDialogListener {

        public void onCancelClick(DialogFragment dialog);

        public void onShowAllProductsClick(DialogFragment dialog);

        public void onFilterComplete(DialogFragment dialog, List<String> productIds);
    }
}

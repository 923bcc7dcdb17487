/*
 * Shows the filter wizard as a chain of question rows, starting with one row for the repository's
 * top-level question. Picking an answer drops the later rows, adds a follow-up row when the answer
 * has exactly one child, collapses the row, and reports the answer and its product IDs to the
 * listener. Once the first question has an answer, a clear-filters row appears above the
 * questions, and clicking it resets the chain to a single top-level row. The row list is rebuilt
 * from filterQuestionRows on every getItem and getCount call.
 */
package com.norsazo.cooper.product;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsazo.base.ProductFiltersRepository;
import com.norsazo.cooper.R;
import com.norsazo.product.CategoryEntry;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Shows a list of questions for the user to filter products
 */
public class FilterProductsFiltersAdapter extends ArrayAdapter<FilterProductsCompositeAdapter.FilterProductsRow> {
    private static final String TAG = "FilterProductsFiltersAdapter";
    private final ProductFiltersRepository productFiltersRepo;
    /**
     * After construction this is never empty. Index 0 is the top-level question, and each later
     * row holds the single child of the previous row's selected answer.
     */
    private final List<FilterQuestionRow> filterQuestionRows = Lists.newArrayList();
    /**
     * May be null; getEventListener substitutes a no-op listener.
     */
    private final ProductFiltersListener eventListener;

    /**
     * Listener for clicking on product filters.
     */
    interface ProductFiltersListener {
        void onAnswerFilterQuestion(CategoryEntry category);
        void onAnsweredAllFilterQuestions();
        void onFiltersChanged(Set<String> filteredProductIds);
    }

    public FilterProductsFiltersAdapter(
            Context ctx,
            ProductFiltersListener eventListener,
            ProductFiltersRepository productFiltersRepo) {
        super(ctx, 0, Lists.<FilterProductsCompositeAdapter.FilterProductsRow>newArrayList());
        this.eventListener = eventListener;
        this.productFiltersRepo = productFiltersRepo;

        // Runs during construction, so the listener already gets onFiltersChanged(null) before
        // this constructor returns.
        clearFilters();
    }

    private void clearFilters() {
        // A new row means every earlier selection is discarded, not just hidden.
        FilterQuestionRow topLevelRow = new FilterQuestionRow(getContext(),
                productFiltersRepo.getProductFilters());
        filterQuestionRows.clear();
        filterQuestionRows.add(topLevelRow);

        // Null stands for "no filter"; the composite adapter and the fragment both pass it to
        // filterProducts.
        getEventListener().onFiltersChanged(null);
        notifyDataSetChanged();
    }

    private ProductFiltersListener getEventListener() {
        return (eventListener != null) ? eventListener : new ProductFiltersListener() {
            @Override
            public void onAnswerFilterQuestion(CategoryEntry category) {
                // Do nothing.
            }

            @Override
            public void onAnsweredAllFilterQuestions() {
                // Do nothing.
            }

            @Override
            public void onFiltersChanged(Set<String> filteredProductIds) {
                // Do nothing.
            }
        };
    }

    private List<FilterRow> getFilterRows() {
        List<FilterRow> rows = Lists.newArrayList();
        // Example: two question rows with the first answered give three items, with the clear row
        // at position 0 and the questions at positions 1 and 2.
        if (filterQuestionRows.get(0).selectedAnswer != null) {
            rows.add(new ClearFiltersRow());
        }
        rows.addAll(filterQuestionRows);
        return rows;
    }

    @Override
    public FilterRow getItem(int position) {
        return getFilterRows().get(position);
    }

    @Override
    public int getCount() {
        return getFilterRows().size();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof ClearFiltersRow ? -1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are not selectable list items; clicks are handled by listeners set on views inside
        // each row.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    interface FilterRow extends FilterProductsCompositeAdapter.FilterProductsRow {
    }

    /**
     * "Clear filters" button at the top of the product filters list.
     */
    class ClearFiltersRow implements FilterRow {
        Button clearFiltersButton;

        @Override
        public View getView(View convertView, ViewGroup parent) {
            // convertView is ignored; the button is inflated once and cached on this row object.
            if (clearFiltersButton == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                clearFiltersButton = (Button) inflater.inflate(
                        R.layout.list_product_filter_clear, parent, false);
                clearFiltersButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Calls the outer adapter's clearFilters, resetting to the top-level
                        // question and notifying the listener with null.
                        clearFilters();
                    }
                });
            }
            return clearFiltersButton;
        }
    }

    /**
     * Item in the product filter list.
     */
    class FilterQuestionRow implements FilterRow {
        private final Context ctx;
        private final CategoryEntry question;

        /**
         * Null until the user picks an answer. A new row starts expanded so its answers are
         * listed.
         */
        private CategoryEntry selectedAnswer = null;
        private boolean isExpanded = true;

        public FilterQuestionRow(Context ctx, CategoryEntry question) {
            this.ctx = ctx;
            this.question = question;
        }

        private Set<String> getFilteredProductIds() {
            // With no answer the row filters by the question's own product IDs, otherwise by the
            // chosen answer's.
            return (selectedAnswer == null) ? question.getRecursiveProductIds()
                    : selectedAnswer.getRecursiveProductIds();
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            // Reuses a recycled view when given one; every visible field below is reset, so old
            // content does not leak through.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                convertView = inflater.inflate(
                        R.layout.list_product_filter_question, parent, false);
            }

            // Bind views
            View questionLayout = convertView.findViewById(R.id.question_layout);
            TextView questionTextView = (TextView) convertView.findViewById(R.id.question_textview);

            LinearLayout answersLayout = (LinearLayout) convertView.findViewById(R.id.answers_layout);

            View selectedAnswerLayout = convertView.findViewById(R.id.selected_answer_preview);
            TextView selectedAnswerTextView = (TextView) convertView.findViewById(R.id.answer_textview);

            // Bind data
            questionTextView.setText(question.getName());

            // Bind views and behaviour
            answersLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
            // Exactly one of the answer list and the selected-answer preview is visible at a time.
            selectedAnswerLayout.setVisibility(isExpanded ? View.GONE : View.VISIBLE);

            // Only answered rows toggle between expanded and collapsed when tapped.
            if (selectedAnswer != null) {
                questionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isExpanded = !isExpanded;
                        notifyDataSetChanged();
                    }
                });
            } else {
                // Disable the question row if no questions have been answered.
                questionLayout.setClickable(false);
            }

            if (isExpanded) {
                populateAnswerViews(answersLayout);
            } else {
                // A collapsed row always has an answer, because isExpanded becomes false only in
                // handleAnswerSelection, right after selectedAnswer is set.
                selectedAnswerTextView.setText(selectedAnswer.getName());
            }

            return convertView;
        }

        private void populateAnswerViews(LinearLayout parent) {
            // Clears answer views left from an earlier bind of a recycled view before adding fresh
            // ones.
            parent.removeAllViews();

            for (final CategoryEntry answer : question.getChildEntries()) {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                View answerView = inflater.inflate(R.layout.list_product_filter_answer, parent, false);

                TextView answerTextView = (TextView) answerView.findViewById(R.id.answer_textview);
                ImageView checkmarkImage = (ImageView) answerView.findViewById(R.id.checkmark_image);

                answerTextView.setText(answer.getName());
                // The check mark uses reference equality with the selected CategoryEntry.
                checkmarkImage.setVisibility((answer == selectedAnswer) ? View.VISIBLE : View.INVISIBLE);
                answerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleAnswerSelection(answer);
                    }
                });

                parent.addView(answerView);
            }
        }

        private void handleAnswerSelection(CategoryEntry answer) {
            List<CategoryEntry> childEntries = answer.getChildEntries();
            List<String> productCodes = answer.getProductCodes();

            // If a new answer was selected, collapse all following questions.
            if (selectedAnswer != answer) {
                // Example: rows [A, B, C] with this row as A at index 0 remove index 2, then index
                // 1, leaving [A]. Selecting the same answer again keeps the later rows.
                for (int i = filterQuestionRows.size() - 1; i > filterQuestionRows.indexOf(this); i--) {
                    filterQuestionRows.remove(i);
                }

                // Exactly one child is taken as a follow-up question. More than one child adds no
                // row.
                if (childEntries.size() == 1) {
                    // If there's a follow up question, add that as another row
                    FilterQuestionRow nextQuestion = new FilterQuestionRow(getContext(),
                            childEntries.get(0));
                    filterQuestionRows.add(nextQuestion);
                } else if (childEntries.size() == 0 && productCodes.size() == 0) {
                    // This is an error, a CategoryEntry should contain a follow up question or a list
                    // of products
                    Log.e(TAG, "Unexpected category entry (with no following question nor "
                            + "list of products) found in product filters");
                }
            }

            selectedAnswer = answer;
            isExpanded = false;

            // Refreshes the row list, which may now include the clear row and the new follow-up
            // question.
            notifyDataSetChanged();

            // One child reports an answered question; otherwise, if the answer has product codes,
            // it reports that all questions are answered; if neither holds, no progress event is
            // sent.
            if (childEntries.size() == 1) {
                // Report the user has answered a filter question
                getEventListener().onAnswerFilterQuestion(answer);
            } else if (productCodes.size() > 0) {
                getEventListener().onAnsweredAllFilterQuestions();
            }

            // Always sent last, with the new answer's product IDs, because selectedAnswer was set
            // above.
            getEventListener().onFiltersChanged(getFilteredProductIds());
        }
    }
}

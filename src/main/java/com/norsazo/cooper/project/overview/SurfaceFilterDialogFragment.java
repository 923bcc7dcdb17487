package com.norsazo.cooper.project.overview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseDialogFragment;
import com.norsazo.cooper.base.Keyboard;
import com.norsazo.cooper.infrastructure.AlertDialogs;
import com.norsazo.product.CategoryEntry;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import javax.inject.Inject;

/**
 * Dialog for handling the filter creation and editing of a surface. Filters are displayed as a series of questions with
 * each question having a small set of answers that can be selected.
 */
public class SurfaceFilterDialogFragment extends BaseDialogFragment {
	
	private static final String TAG = "SurfaceFilterDialogFragment";

	private static final String SURFACE_ITEM_DATA = "SurfaceItemData";

	@Inject
	SurfaceItemsRepository surfaceItemsRepository;
	
	private TextView title;

    private LinearLayout nameLayout;

	private EditText nameBox;
	
	private TextView question;
	
	private ViewGroup answerButtons;
	
	private Button backButton;
	
	private boolean isNameValid;
	
	/**
	 * Active question to be displayed in the dialog. It is null once the dialog has been cancelled or finished.
	 */
	private CategoryEntry currentQuestion = null;
	
	private Stack<CategoryEntry> answeredQuestions;

	private Queue<QuestionAndAnswer> questionsAndAnswers;
	
	private Surface surface;

	/**
	 * Without a target fragment that implements the listener, a do-nothing listener is returned;
	 * its null filters make displayQuestion show nothing.
	 */
	private SurfaceFilterDialogListener getListener() {
		Fragment fragment = getTargetFragment();
		if (fragment instanceof SurfaceFilterDialogListener) {
			return (SurfaceFilterDialogListener) fragment;
		}
		else {
			return new SurfaceFilterDialogListener() {
				
				public CategoryEntry getProductFilters() {
					return null;
				}
				
				public void onCancelClick(DialogFragment dialog) {
					// Nothing
				}
				
				public void onFilterComplete(DialogFragment dialog, String surfaceName, List<String> productIds, Queue<QuestionAndAnswer> questionsAndAnswers) {
					// Nothing
				}

				@Override
				public void onFilterEditComplete(DialogFragment dialog, String surfaceName, Long surfaceId, List<String> productIds, Queue<QuestionAndAnswer> questionsAndAnswers) {
					//Nothing

				}
			};
		}
	}
	
	public static SurfaceFilterDialogFragment newInstance(Long surfaceId) {
		SurfaceFilterDialogFragment fragment = new SurfaceFilterDialogFragment();
		Bundle arguments = new Bundle();

        // A null id leaves the argument out, which onCreate reads as -1 and treats as creating a
        // new surface.
        if(surfaceId != null){
            arguments.putLong(SURFACE_ITEM_DATA, surfaceId);
        }
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
        if (arguments != null) {
            long surfaceId = arguments.getLong(SURFACE_ITEM_DATA, -1);
            // Negative ids mean no surface to edit; the repository lookup may still return null
            // for an unknown id.
            if(surfaceId >= 0) {
                this.surface = surfaceItemsRepository.findSurfaceWithId(surfaceId);
            }
        }
		setHasOptionsMenu(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_surface_question, null);
		title = (TextView)view.findViewById(R.id.label_title);
        nameLayout = (LinearLayout) view.findViewById(R.id.surface_name_layout);
        nameBox = (EditText) nameLayout.findViewById(R.id.text_surface_name);
        nameBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Answers need a non-blank name; the question is only redrawn when validity flips,
				// which re-enables or disables every answer button.
				boolean newNameValid = !s.toString().trim().isEmpty();
				if (newNameValid != isNameValid) {
					isNameValid = newNameValid;
					displayQuestion();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Nothing
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Nothing
			}
		});
		question = (TextView)view.findViewById(R.id.label_question);
		answerButtons = (ViewGroup)view.findViewById(R.id.answer_buttons);
		
		backButton = (Button) view.findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Steps back one question; the button is hidden on the first question so the stack
				// is not empty when this runs.
				currentQuestion = answeredQuestions.pop();
				((LinkedList<QuestionAndAnswer>) questionsAndAnswers).removeLast();
				displayQuestion();
			}
		});

		int titleResource;
		if(isEditingSurface()) {
			nameBox.setText(surface.getName());
			titleResource = R.string.title_edit_filters_dialog_surface;
		} else {
			titleResource = R.string.title_add_filters_dialog_surface;
		}

        AlertDialog.Builder builder = AlertDialogs
                .newCustomTitleBuilder(
                        getActivity(),
                        getString(titleResource),
                        R.drawable.ic_action_filter);
		
		builder.setView(view);
				
		// These are set up before displayQuestion, which returns early while answeredQuestions is
		// null.
		answeredQuestions = new Stack<CategoryEntry>();
		currentQuestion = getListener().getProductFilters();
		questionsAndAnswers = new LinkedList<QuestionAndAnswer>();
		
		displayQuestion();
		
		builder.setNegativeButton(R.string.button_filter_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Clear any progress made
				currentQuestion = null;
				answeredQuestions = new Stack<CategoryEntry>();
				getListener().onCancelClick(SurfaceFilterDialogFragment.this);
			}
		});

		// When editing, Finish saves just the name, passing null product ids and answers.
		if(isEditingSurface()) {
			builder.setPositiveButton(R.string.button_filter_finish, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Clear any progress made
					currentQuestion = null;
					answeredQuestions = new Stack<CategoryEntry>();
					getListener().onFilterEditComplete(SurfaceFilterDialogFragment.this, nameBox.getText().toString(), surface.getId(), null, null);
				}
			});
		}
		
		return builder.create();
	}
	
	/**
	 * Display the current question that has been prepared in the {@link #currentQuestion} field.
	 */
	private void displayQuestion() {
		// Confirm we have some product filter data
		if (getListener().getProductFilters() == null || answeredQuestions == null) {
			return;
		}
		if (currentQuestion == null) {
			return;
		}
		
		// Display the question
		int currentQuestionNumber = answeredQuestions.size() + 1;
		title.setText(getResources().getString(R.string.title_filters_question, currentQuestionNumber));
		question.setText(currentQuestion.getName());
		
		// Populate the list of possible answers
		answerButtons.removeAllViews();
		List<CategoryEntry> answers = currentQuestion.getChildEntries();
		for (CategoryEntry answer : answers) {
			Button button = new Button(getActivity());
			button.setText(answer.getName());
			button.setTag(answer);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CategoryEntry selectedAnswer = (CategoryEntry)v.getTag();
					handleSelection(selectedAnswer);
				}
			});
			button.setEnabled(isNameValid);
			answerButtons.addView(button);
		}
		
		// Handle presentation of the back and name layout for first/consecutive questions.
		if (currentQuestionNumber == 1) {
			nameLayout.setVisibility(View.VISIBLE);
		}
		
		if (currentQuestionNumber > 1) {
			backButton.setVisibility(View.VISIBLE);
			nameLayout.setVisibility(View.GONE);
            Keyboard.hideKeyboard(nameLayout);
		} else {
			backButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * An answer to a question has been selected. Either display the next question or report the chosen filters.
	 * @param selectedAnswer the answer the user has selected from the previously displayed question
	 */
	private void handleSelection(CategoryEntry selectedAnswer) {
		
		// Every chosen answer is queued in order; going back removes the latest entry from this
		// queue.
		questionsAndAnswers.add(new QuestionAndAnswer(currentQuestion, selectedAnswer));
		
		List<CategoryEntry> followingQuestions = selectedAnswer.getChildEntries();
		// An answer leads on to a further question only when it has exactly one child; otherwise
		// its product codes end the flow.
		if (followingQuestions.size() == 1) {
			// There's another question
			answeredQuestions.push(currentQuestion);
			currentQuestion = followingQuestions.get(0);
			displayQuestion();
		}
		else if (selectedAnswer.getProductCodes().size() > 0) {
			// There are no more questions.
			answeredQuestions.push(currentQuestion);
			answeredQuestions.clear();
			currentQuestion = getListener().getProductFilters();
			if(isEditingSurface()) {
				getListener().onFilterEditComplete(SurfaceFilterDialogFragment.this, nameBox.getText().toString(), surface.getId(), selectedAnswer.getProductCodes(), questionsAndAnswers);
			} else {
				getListener().onFilterComplete(SurfaceFilterDialogFragment.this, nameBox.getText().toString(), selectedAnswer.getProductCodes(), questionsAndAnswers);
			}
		}
		else {
			// An answer with neither one child nor product codes leaves the dialog on the current
			// question.
			Log.e(TAG, "Unexpected category entry (with no following question nor any product IDs) found in product filters");
		}
	}

	private boolean isEditingSurface() {
		return surface != null;
	}

	/**
	 * Callback interface implemented by parents of the filter dialog
	 */
	public interface SurfaceFilterDialogListener {
		
		/**
		 * Called to get the first question to display (including all potential answers to
		 * that question and any further questions they lead to find potential answers).
		 * These questions represent the possible filters to constrain the search for a product.
		 * @return the first question, possibly with a tree of other questions and answers.
		 * Or, null if no filters are available.
		 */
		public CategoryEntry getProductFilters();
		
		/**
		 * Called on completion of the questions, when the user indicates they want to perform 
		 * the filtered search.
		 * @param dialog the dialog fragment that is closing
		 * @param surfaceName name associated with the provided filter values.
		 * @param productIds unique IDs of products matching the chosen filters.
		 * @param questionsAndAnswers the list of answered questions
		 */
		public void onFilterComplete(DialogFragment dialog, String surfaceName, List<String> productIds, Queue<QuestionAndAnswer> questionsAndAnswers);

		/**
		 * Called on completion of the questions, when the user indicates they are done editing the surface.
		 * @param dialog the dialog fragment that is closing
		 * @param surfaceName name associated with the provided filter values.
		 * @param id ID of the surface being edited
		 * @param productIds unique IDs of products matching the chosen filters, or null if only the name was confirmed.
		 * @param questionsAndAnswers the list of answered questions, or null if only the name was confirmed.
		 */
		public void onFilterEditComplete(DialogFragment dialog, String surfaceName, Long id, List<String> productIds, Queue<QuestionAndAnswer> questionsAndAnswers);

		/**
		 * Called on cancellation of the questions by the user.
		 * @param dialog the dialog fragment that is closing
		 */
		public void onCancelClick(DialogFragment dialog);
		
	}

	public class QuestionAndAnswer {

		private final CategoryEntry question;
		private final CategoryEntry answer;

		public QuestionAndAnswer(CategoryEntry question, CategoryEntry answer) {
			this.question = question;
			this.answer = answer;
		}

		public CategoryEntry getQuestion() {
			return question;
		}

		public CategoryEntry getAnswer() {
			return answer;
		}
	}

	@Override
	public String getAnalyticsName() {
		return "SurfaceFilter";
	}
}

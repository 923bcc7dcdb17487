/*
 * Provides a form for creating a project or editing an existing one, chosen by the arguments built
 * in newInstance. onCreate reads the project id, background and request code from those arguments.
 * onViewCreated binds the fields, fills them from the stored project when editing, and shows the
 * start date. The save item is shown only while the title has non-blank text. Saving writes the
 * form into a project, adds or updates it in ProjectItemsRepository, shows a toast, and reports
 * the id through ProjectPicking with the request code and a created or updated result.
 */
package com.norsazo.cooper.project;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.Toasts;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

public class ProjectDetailsFragment extends BaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TextWatcher {

    private static final String FRAGMENT_REQUEST_CODE = "FragmentRequestCode";
    public static final String UPDATED_PROJECT_MODEL = "UpdatedProjectModel";
    public static final String PROJECT_MODEL_BACKGROUND = "ProjectBackground";
    /**
     * These are result codes sent back through ProjectPicking. ChooseProjectFragment also passes
     * them as the request code when opening this screen.
     */
    public static final int PROJECT_UPDATED_DATA = 44;
    public static final int PROJECT_CREATED_DATA = 28;

    private TextView txtPickDate;
    private EditText txtTitle, txtCode, txtCreatorName, txtDescription;
    private Calendar startDate;
    @Inject
    ProjectItemsRepository projectItemsRepository;
    /**
     * Set only when the argument id matches a stored project. An unknown id leaves it false, so
     * saving adds a new project.
     */
    private boolean editingProject = false;
    /**
     * Records whether the title is non-blank; it drives the visibility of the save item.
     */
    private boolean validated;
    private Project projectItem;
    private Integer backgroundImage = null;
    private int requestCode;

    @Override
    public String getTitle() {
        if (editingProject) {
            return getString(R.string.title_edit_project);
        } else {
            return getString(R.string.title_new_project);
        }
    }

    @Override
    public String getAnalyticsName() {
        return "NewProjectsPage";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.validated = false;
        setHasOptionsMenu(true);

        Bundle args = this.getArguments();
        // The id key is present only when newInstance got a non-null projectId. The background is
        // read only inside this branch, so a background passed without a project id is ignored.
        if (args != null && args.containsKey(UPDATED_PROJECT_MODEL)) {
            Long key = args.getLong(UPDATED_PROJECT_MODEL);
            projectItem = projectItemsRepository.findProjectWithId(key);
            if (projectItem != null) {
                editingProject = true;
            }
            if (args.containsKey(PROJECT_MODEL_BACKGROUND)) {
                backgroundImage = args.getInt(PROJECT_MODEL_BACKGROUND);
            }
        }

        // requestCode stays 0 when the key is absent.
        if (args != null && args.containsKey(FRAGMENT_REQUEST_CODE)) {
            requestCode = args.getInt(FRAGMENT_REQUEST_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_projects_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtPickDate = (TextView) view.findViewById(R.id.project_pick_date_button);
        txtTitle = (EditText) view.findViewById(R.id.new_project_title_text);
        txtCode = (EditText) view.findViewById(R.id.new_project_code_text);
        txtCreatorName = (EditText) view.findViewById(R.id.new_project_creator_name_text);
        txtDescription = (EditText) view.findViewById(R.id.new_project_description_text);

        // The listener is attached before initialize fills the title. An existing project's title
        // therefore triggers afterTextChanged and enables saving without further typing.
        txtTitle.addTextChangedListener(this);
        txtPickDate.setOnClickListener(this);
        // Defaults to the current date; initialize replaces it with the stored start date when one
        // exists.
        startDate = Calendar.getInstance();

        ImageView backgroundImageView = (ImageView) view.findViewById(R.id.new_project_list_bg_image);
        if (backgroundImage != null) {
            backgroundImageView.setBackgroundResource(backgroundImage);
        }

        if (editingProject) {
            initialize();
        } else {
            updateDate();
        }
    }

    private void initialize() {
        Date date = projectItem.getStartDate();
        if (date != null) {
            startDate.setTime(date);
        }

        txtTitle.setText(projectItem.getTitle());
        txtCode.setText(projectItem.getCode());
        txtCreatorName.setText(projectItem.getCreatorName());
        txtDescription.setText(projectItem.getDescription());

        updateDate();
    }

    private void updateDate() {
        // Formats the date as a two-digit day, an abbreviated month name in the device locale and
        // a four-digit year, joined by hyphens.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());

        txtPickDate.setText(formatter.format(startDate.getTime()));
    }

    public static ProjectDetailsFragment newInstance(int fragmentRequestCode, Long projectId, Integer background) {
        ProjectDetailsFragment newFragment = new ProjectDetailsFragment();
        Bundle args = new Bundle();

        if (projectId != null) {
            args.putLong(UPDATED_PROJECT_MODEL, projectId);
        }

        if (background != null) {
            args.putInt(PROJECT_MODEL_BACKGROUND, background);
        }

        args.putInt(FRAGMENT_REQUEST_CODE, fragmentRequestCode);
        newFragment.setArguments(args);

        return newFragment;
    }

    @Override
    public void onClick(View v) {
        if (v == txtPickDate) {
            // The dialog opens on today's date, not on startDate. Picking a date calls onDateSet
            // on this fragment.
            DatePickerFragment date = new DatePickerFragment(this);
            date.show(this.getFragmentManager(), "datePicker");
        }
    }

    private Project createModel() {
        Project model;
        // When editing, the stored project object itself is modified rather than a new one.
        if (projectItem != null) {
            model = projectItem;
        } else {
            model = new Project();
        }

        model.setTitle(txtTitle.getText().toString());
        model.setCode(txtCode.getText().toString());
        model.setCreatorName(txtCreatorName.getText().toString());
        model.setDescription(txtDescription.getText().toString());
        Date date = startDate.getTime();
        model.setStartDate(date);
        // The last-modified date is set to the start date here, but addProject and updateProject
        // overwrite it with the current time before storing.
        model.setLastModifiedDate(date);
        return model;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        // monthOfYear is zero-based, as Calendar.set expects, so it passes through unchanged. The
        // time of day keeps its earlier value.
        startDate.set(year, monthOfYear, dayOfMonth);
        updateDate();
    }

    @Override
    public void afterTextChanged(Editable s) {
        String title = s.toString().trim();
        setSaveEnabled(title.length() > 0);
    }

    private void setSaveEnabled(boolean validated) {
        this.validated = validated;
        // Rebuilds the options menu so onPrepareOptionsMenu applies the new save visibility.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.project_new_context_bar, menu);

        MenuItem saveButton = menu.findItem(R.id.menu_new_project_button_save);
        // The save item uses a custom action view, so the click listener goes on the button inside
        // it.
        View saveView = saveButton.getActionView();
        Button saveButtonLayout = saveView.findViewById(R.id.menu_new_project_button_save_layout);

        saveButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndExit();
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_new_project_button_save);
        menuItem.setVisible(validated);

        hideBaseMenuItems(menu);
    }

    private void saveAndExit() {
        Project model = createModel();

        // The result code tells the receiver whether to add the project to its list or refresh its
        // entry. The id is read after the repository call.
        if (editingProject) {
            projectItemsRepository.updateProject(model);

            Toasts.showProminentToast(getActivity(), getString(R.string.alert_new_project_updated, model.getTitle()));

            ProjectPicking.onFragmentFinishedWithProjectId(this, requestCode, PROJECT_UPDATED_DATA, model.getId());
        } else {
            projectItemsRepository.addProject(model);

            Toasts.showProminentToast(getActivity(), getString(R.string.alert_new_project_created, model.getTitle()));

            ProjectPicking.onFragmentFinishedWithProjectId(this, requestCode, PROJECT_CREATED_DATA, model.getId());
        }
    }
}

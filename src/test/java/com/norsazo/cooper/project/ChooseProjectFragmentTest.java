/*
 * Exercises the projects tab of the home activity with no account. One test adds a project through
 * the new project form and its date picker, then edits and deletes it from the grid's selection
 * actions. The others keep the date picker open across an activity recreation and send a second
 * project to the login screen. setUp opens the tab, and the ProjectScreens helpers give the
 * current fragment, the options menu, grid rows and action items. HomeScreen.idleUntil runs after
 * each click that changes screens, before the next assertion.
 */
package com.norsazo.cooper.project;

import static com.norsazo.cooper.project.ProjectScreens.clickActionItem;
import static com.norsazo.cooper.project.ProjectScreens.current;
import static com.norsazo.cooper.project.ProjectScreens.optionsMenu;
import static com.norsazo.cooper.project.ProjectScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.network.LoginHandlerActivity;
import com.norsazo.cooper.project.overview.ProjectOverviewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The projects tab without an account: creating, editing and deleting projects, and the one
 * project kept before the user logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseProjectFragmentTest {

    private HomeActivity home;
    /**
     * The tab's fragment as returned when it is opened; its projectItemsRepository is also read
     * and changed directly.
     */
    private ChooseProjectFragment projects;

    @Before
    public void setUp() throws Exception {
        home = HomeScreen.start();
        projects = (ChooseProjectFragment) HomeScreen.openTab(home, R.string.title_tab_projects);
    }

    private GridView grid() {
        // The grid of project tiles, with the add tile in position 0.
        return projects.getView().findViewById(android.R.id.list);
    }

    private String title(int position) {
        return ((TextView) row(grid(), position).findViewById(android.R.id.text1)).getText().toString();
    }

    /** Fills in the project form that shows and saves it from its menu. */
    private void saveForm(String title) throws Exception {
        // The form must be the current fragment, or the cast fails.
        ProjectDetailsFragment form = (ProjectDetailsFragment) current(home);
        ((EditText) form.getView().findViewById(R.id.new_project_title_text)).setText(title);
        // The save menu item shows a custom action view, so the click goes to that view's layout
        // rather than through the menu.
        optionsMenu(home).findItem(R.id.menu_new_project_button_save).getActionView()
                .findViewById(R.id.menu_new_project_button_save_layout).performClick();
        HomeScreen.idleUntil(() -> true);
    }

    @Test
    public void createsEditsAndDeletesProjects() throws Exception {
        // The intro shows while there are no projects.
        assertEquals(View.VISIBLE, projects.getView().findViewById(R.id.intro_scrollView).getVisibility());
        assertEquals(home.getString(R.string.add_new_project_button), title(0));

        // Clicking the add tile's content opens the blank form.
        row(grid(), 0).findViewById(R.id.content_holder).performClick();
        HomeScreen.idleUntil(() -> true);
        assertEquals(home.getString(R.string.title_new_project), home.getTitle().toString());
        home.findViewById(R.id.project_pick_date_button).performClick();
        HomeScreen.idleUntil(() -> true);
        // The date picker is the latest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.MAY, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        HomeScreen.idleUntil(() -> true);
        // The picked day comes back as the button's text.
        assertEquals("03-May-2024", ((TextView) home.findViewById(R.id.project_pick_date_button)).getText().toString());
        saveForm("Kitchen");
        // the new project opens
        assertTrue(current(home) instanceof ProjectOverviewFragment);
        assertEquals("Project: Kitchen", home.getTitle().toString());

        // Back leaves the overview for the grid.
        home.onBackPressed();
        HomeScreen.idleUntil(() -> true);
        // Two tiles, the add tile and the new project; with a project on the grid the intro hides.
        assertEquals(2, grid().getAdapter().getCount());
        assertEquals("Kitchen", title(1));
        assertEquals(View.GONE, projects.getView().findViewById(R.id.intro_scrollView).getVisibility());

        // Ticks the tile's checkbox to select it before the edit action is clicked.
        row(grid(), 1).findViewById(R.id.checkbox).performClick();
        clickActionItem(projects, R.id.menu_edit);
        assertEquals(home.getString(R.string.title_edit_project), home.getTitle().toString());
        // The edit form opens filled in with the saved title.
        assertEquals("Kitchen", ((EditText) home.findViewById(R.id.new_project_title_text)).getText().toString());
        saveForm("Kitchen and hall");
        assertEquals("Kitchen and hall", title(1));
        // The repository holds the edit: a new title with the same start date.
        Project saved = projects.projectItemsRepository.getAllProjects().get(0);
        assertEquals("Kitchen and hall", saved.getTitle());
        // Formatted with the same pattern and the default locale, so the edit left the picked date
        // alone.
        assertEquals("03-May-2024", new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(saved.getStartDate()));

        row(grid(), 1).findViewById(R.id.checkbox).performClick();
        clickActionItem(projects, R.id.menu_delete);
        // Delete asks first, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HomeScreen.idleUntil(() -> true);
        // Only the add tile remains.
        assertEquals(1, grid().getAdapter().getCount());
        // marked for deletion until a synchronization carries it to the service
        assertEquals(0, projects.projectItemsRepository.getAllProjects().size());
        assertEquals("Kitchen and hall", projects.projectItemsRepository.getAllDeletedProjects().get(0).getTitle());
    }

    @Test
    public void theDatePickerComesBackWhenTheScreenTurns() throws Exception {
        row(grid(), 0).findViewById(R.id.content_holder).performClick();
        HomeScreen.idleUntil(() -> true);
        home.findViewById(R.id.project_pick_date_button).performClick();
        HomeScreen.idleUntil(() -> true);
        // Keeps the shown picker so the one after recreation can be told apart from it.
        DatePickerDialog before = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // recreate rebuilds the activity as a configuration change does.
        home.recreate();
        HomeScreen.idleUntil(() -> true);
        // A different dialog instance is showing, so the picker was shown again after the rebuild.
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutAnAccountASecondProjectAsksForTheLogIn() throws Exception {
        Project first = new Project();
        first.setTitle("Bathroom");
        // Added straight through the repository, without the form.
        projects.projectItemsRepository.addProject(first);
        // a deleted one still counts until it is synchronized away
        projects.projectItemsRepository.removeProject(first);

        row(grid(), 0).findViewById(R.id.content_holder).performClick();
        // Clicking add with a project on record starts LoginHandlerActivity, picked up as the next
        // started activity.
        LoginHandlerActivity login = HomeScreen.next();
        assertEquals(home.getString(R.string.alert_no_account_message),
                ((TextView) login.findViewById(R.id.authentication_login_status)).getText().toString());
        // The tab stays on the project list.
        assertTrue(current(home) instanceof ChooseProjectFragment);
    }
}

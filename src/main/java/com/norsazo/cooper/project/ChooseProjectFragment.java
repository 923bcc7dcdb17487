/*
 * Shows the user's projects in a grid, lets them select items for deletion or editing through a
 * contextual action bar, and opens the create, edit and overview screens. Each resume and each
 * pull-to-refresh starts a sync through ProjectSyncManager. Whether the sync succeeds or fails,
 * the grid is reloaded from ProjectItemsRepository and the progress bar is hidden. Selection state
 * lives in the adapter, and mActionMode tracks the contextual bar, whose edit item depends on that
 * selection. The background image cross-fades to the selected project's drawable, which is also
 * handed to the edit screen. Results from the details screen come back through
 * receivedPickedProjectId.
 */
package com.norsazo.cooper.project;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.base.LoginHelper;
import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.infrastructure.network.SessionHandler;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.norsazo.cooper.infrastructure.network.sync.JsonSyncResponseHandler;
import com.norsazo.cooper.infrastructure.network.sync.ProjectSyncManager;
import com.norsazo.cooper.project.overview.ProjectOverviewFragment;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import javax.inject.Inject;

public class ChooseProjectFragment extends BaseFragment
        implements ProjectListener<Project>,
        ActionMode.Callback,
        OnItemDeleteListener<Project>,
        OnItemAddListener,
        ProjectPicking.ProjectPickingReceiver {

    @Inject
    DataLocalization dataLocalization;
    @Inject
    ProjectItemsRepository projectItemsRepository;
    @Inject
    WebClient webClient;
    @Inject
    SessionHandler sessionManager;
    @Inject
    ProjectSyncManager projectSyncManager;
    @Threading.MainThread
    @Inject
    Executor mtExecutor;
    private View mainLayout;
    private GridView listView;
    private ChooseProjectAdapter adapter;
    private ActionMode mActionMode;
    private ImageView backgroundLayout;
    private Button loginButton;
    private ScrollView introDescriptionView;
    private View progressView;
    /**
     * Holds the drawable the layout gave the background image at inflation. Every cross-fade in
     * changeItemSelection starts from it or returns to it.
     */
    private Drawable cachedBackgroundDrawable;
    /**
     * Holds the drawable resource of the currently selected project, or null once the selection is
     * cleared. editExistingProject forwards it as the details screen's background.
     */
    private Integer selectedProjectDrawableRes;

    @Override
    public String getTitle() {
        return getString(R.string.title_tab_projects);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_project_list, container, false);
        backgroundLayout = view.findViewById(R.id.choose_project_list_bg_image);
        // Captured before any transition replaces the image, so the original background stays
        // available as the fade base.
        cachedBackgroundDrawable = backgroundLayout.getDrawable();
        loginButton = view.findViewById(R.id.button_login);
        introDescriptionView = view.findViewById(R.id.intro_scrollView);

        // Without a valid account the button starts login. onResume hides it later, once an
        // account exists.
        if (sessionManager.hasValidAccount()) {
            loginButton.setVisibility(View.GONE);
        } else {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginHelper.startLogin(getActivity(), sessionManager);
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(android.R.id.list);
        progressView = view.findViewById(R.id.progress_bar);
        // The progress bar doubles as the grid's empty view, so it shows while no items are
        // loaded.
        listView.setEmptyView(progressView);
        listView.setLongClickable(true);
        mainLayout = view;

        PullRefreshContainerView pullView = (PullRefreshContainerView) mainLayout.findViewById(R.id.pull_refresh);
        pullView.setActionListener(new PullRefreshContainerView.OnActionListener() {
            @Override
            public void performListPullAction() {

                // Ends any selection before reloading, so the contextual bar does not act on items
                // the refresh replaces.
                displayActionModeMenu(false);
                syncProjectFiles();
            }
        });

        registerForContextMenu(listView);
    }

    /**
     * Starts the contextual bar only when asked to show and none is active, and finishes it when
     * asked to hide. Invalidating afterwards reruns onPrepareActionMode, so the edit item follows
     * the current selection.
     */
    private void displayActionModeMenu(boolean show) {
        if (show && mActionMode == null) {
            mActionMode = getActivity().startActionMode(this);
        } else if (!show && mActionMode != null) {
            mActionMode.finish();
        }
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.project_items_context_bar, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_edit);
        if (menuItem != null) {
            // Edit is visible only with exactly one selected project. With one selection it is
            // visible; with zero or two selections it is hidden.
            menuItem.setVisible(adapter.hasSelected() && !adapter.hasMultipleSelected());
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int m = item.getItemId();
        if (m == R.id.menu_delete) {
            adapter.deleteSelected();

            // Passing false routes through displayActionModeMenu to finish the bar. The null check
            // below finishes it again if the reference is still set.
            onCheckedChanged(null, false);

            if (mActionMode != null) {
                mActionMode.finish();
            }
            return true;
        } else if (m == R.id.menu_edit) {
            editExistingProject(adapter.getSelectedProject());
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the reference lets the next selection start a fresh action mode instead of
        // reusing a finished one.
        adapter.uncheckAllItems();
        mActionMode = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        hideBaseMenuItems(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is built once, from the repository's current projects in last-modified
        // order, and reused on later resumes.
        if (adapter == null) {
            List<Project> items = getAdapterItems();
            adapter = new ChooseProjectAdapter(getActivity(), items, this, BaseModel.LAST_MODIFIED_DATE_ORDERING);
            adapter.setOnDeleteListener(this);
        }

        updateIntroDescription();
        // Rebinding and syncing on every resume picks up changes made on other screens, such as a
        // project just created or edited.
        setAdapter(listView, adapter);
        syncProjectFiles();

        // A contextual bar still open from before the pause is closed and its selection cleared.
        if (mActionMode != null) {
            adapter.uncheckAllItems();
            mActionMode.finish();
        }

        // Hides the login button again once an account exists, for example after returning from
        // the login started by the button.
        if (sessionManager.hasValidAccount()) {
            loginButton.setVisibility(View.GONE);
        }
    }

    private void syncProjectFiles() {
        // Success and error both reload the local list from the repository. The grid therefore
        // still shows stored projects when the sync fails, and both paths hide this progress bar
        // again.
        progressView.setVisibility(View.VISIBLE);
        projectSyncManager.performSynchronization(new JsonSyncResponseHandler.SyncResultHandler<Void>() {
            @Override
            public void onError() {
                updateProjects(projectItemsRepository.getAllProjects());
            }

            @Override
            public void handleResult(Void result) {
                updateProjects(projectItemsRepository.getAllProjects());
            }
        });
    }

    private void updateProjects(List<Project> projects) {
        // The adapter receives its own copy of the repository's list.
        ArrayList<Project> items = new ArrayList<Project>(projects);
        adapter.setProjects(items);
        updateIntroDescription();
        progressView.setVisibility(View.GONE);
    }

    @Override
    public String getAnalyticsName() {
        return "ChooseProject";
    }

    private void setAdapter(GridView adapterView, ChooseProjectAdapter adapter) {
        adapterView.setAdapter(adapter);
    }

    /**
     * The intro text shows only while the repository holds no projects.
     */
    private void updateIntroDescription() {
        if (projectItemsRepository.containsProjects()) {
            introDescriptionView.setVisibility(View.GONE);
        } else {
            introDescriptionView.setVisibility(View.VISIBLE);
        }
    }

    private List<Project> getAdapterItems() {
        List<Project> items = Lists.newArrayList();
        items.addAll(getCollectionItems());
        return items;
    }

    private List<Project> getCollectionItems() {
        return projectItemsRepository.getAllProjects();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        displayActionModeMenu(isChecked);
        mainLayout.requestLayout();
    }

    private void createNewProject() {
        // Without a valid account, the form opens only while no projects are saved. With zero
        // saved it opens; with one or more saved, login is started with a message instead.
        if (!sessionManager.hasValidAccount() && projectItemsRepository.getSavedItemsCount() > 0) {
            LoginHelper.startLogin(getActivity(), sessionManager, R.string.alert_no_account_message);
        } else {
            hideActionModeMenu();
            // No project id or background is passed, so the details screen opens in create mode.
            listener.transitionToFragment(ProjectDetailsFragment.newInstance(ProjectDetailsFragment.PROJECT_CREATED_DATA, null, null));
        }
    }

    private void editExistingProject(Project project) {
        hideActionModeMenu();
        listener.transitionToFragment(ProjectDetailsFragment.newInstance(ProjectDetailsFragment.PROJECT_UPDATED_DATA, project.getId(), selectedProjectDrawableRes));
    }

    private void hideActionModeMenu() {
        setActionBarVisibility(false);
    }

    @Override
    public void receivedPickedProjectId(int request, int result, long projectId) {
        // Here request is the code this fragment passed to ProjectDetailsFragment.newInstance. A
        // created project is added and opened straight away in its overview, using the adapter's
        // image for it. An updated project replaces its grid entry.
        Project project = projectItemsRepository.findProjectWithId(projectId);
        if (request == ProjectDetailsFragment.PROJECT_CREATED_DATA) {
            adapter.add(project);
            onItemClick(project, adapter.getImage(projectId));
        } else if (request == ProjectDetailsFragment.PROJECT_UPDATED_DATA) {
            adapter.updateItem(project);
        }
    }

    @Override
    public void setActionBarVisibility(boolean isVisible) {
        displayActionModeMenu(isVisible);
        mainLayout.requestLayout();
    }

    @Override
    public void deleteItem(List<Project> projects) {
        // The projects are only flagged for deletion. The following sync then reloads the grid.
        projectItemsRepository.removeProjects(projects);
        updateIntroDescription();
        syncProjectFiles();
    }

    @Override
    public void onItemClick(Project selectedItem, int overlayResourceId) {
        listener.transitionToFragment(ProjectOverviewFragment.newInstance(selectedItem.getId(), overlayResourceId));
    }

    @Override
    public void addNewItem() {
        createNewProject();
    }

    @Override
    public void changeItemSelection(Integer resourceId) {
        // With a null resource, the fade runs from the current image back to the cached original.
        // Otherwise it runs from the cached original to the project's drawable, over 1000 ms. The
        // contextual bar is refreshed because the selection change can alter whether edit is
        // shown.
        TransitionDrawable transitionBackgroundDrawable;
        if (resourceId == null) {
            transitionBackgroundDrawable = new TransitionDrawable(new Drawable[]{backgroundLayout.getDrawable(), cachedBackgroundDrawable});
        } else {
            Drawable resourceDrawable = getResources().getDrawable(resourceId);
            transitionBackgroundDrawable = new TransitionDrawable(new Drawable[]{cachedBackgroundDrawable, resourceDrawable});
        }
        backgroundLayout.setImageDrawable(transitionBackgroundDrawable);
        transitionBackgroundDrawable.startTransition(1000);
        selectedProjectDrawableRes = resourceId;
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }
}

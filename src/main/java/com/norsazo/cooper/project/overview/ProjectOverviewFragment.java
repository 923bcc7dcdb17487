/*
 * Shows one project's surfaces in a pull-to-refresh grid and lets the user add, edit and delete
 * surfaces and download a generated specification PDF. onCreate loads the project by the id in the
 * arguments, and onResume builds the adapters and starts a project sync. Each sync callback
 * reloads the project from the local repository and redraws the list. A surface save in
 * onIncludeInSpecification clears isAllowedUpdating so that a sync still in flight leaves the list
 * alone until the surface's own server call returns. Selection drives a contextual action mode
 * that offers delete and edit, and both edit and add go through the surface filter dialog and the
 * product grid.
 */
package com.norsazo.cooper.project.overview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.norsazo.base.ProductFiltersRepository;
import com.norsazo.cooper.PermissionRequestCodes;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseGridFragment;
import com.norsazo.cooper.base.PDFTools;
import com.norsazo.cooper.base.ProductFilters;
import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.infrastructure.PermissionUtils;
import com.norsazo.cooper.infrastructure.ProductMappingRepository;
import com.norsazo.cooper.infrastructure.network.SessionHandler;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.norsazo.cooper.infrastructure.network.sync.JsonSyncResponseHandler;
import com.norsazo.cooper.infrastructure.network.sync.ProjectSyncManager;
import com.norsazo.cooper.infrastructure.network.sync.SurfaceSyncManager;
import com.norsazo.cooper.product.ProductDetailsFragment;
import com.norsazo.cooper.project.BaseModel;
import com.norsazo.cooper.project.OnItemDeleteListener;
import com.norsazo.cooper.project.Project;
import com.norsazo.cooper.project.ProjectDetailsFragment;
import com.norsazo.cooper.project.ProjectItemsRepository;
import com.norsazo.cooper.project.ProjectListener;
import com.norsazo.cooper.project.ProjectPicking;
import com.norsazo.cooper.project.PullRefreshContainerView;
import com.norsazo.cooper.project.spec.SpecificationFileHandler;
import com.norsazo.product.CategoryEntry;
import com.norsazo.product.ProductRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.Executor;

import javax.inject.Inject;

public class ProjectOverviewFragment extends BaseGridFragment implements OnItemDeleteListener<Surface>,
        ActionMode.Callback, ProjectListener<Surface>, SurfaceFilterDialogFragment.SurfaceFilterDialogListener,
        SurfaceProductGridAdapter.SurfaceProductListener, ProjectPicking.ProjectPickingReceiver {

    /**
     * Argument key for the optional background drawable; onCreate reads it with a default of -1
     * when absent.
     */
    private static final String PROJECT_BACKGROUND_DATA = "ProjectBackgroundData";
    /**
     * Argument key for the project id, which is required and never negative.
     */
    private static final String PROJECT_ITEM_DATA = "ProjectItemData";

    private ImageView backgroundLayout;
    /**
     * Holds -1 when no background was passed; only positive values are applied to the image view.
     */
    private int backgroundDrawableId;
    private ProjectOverviewSurfacesAdapter surfacesAdapter;
    private SurfaceProductGridAdapter productAdapter;
    private SurfaceProductGridFragment surfaceFilterGridDialog;
    /**
     * Non-null while the contextual action bar is shown; onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;
    private Project item;
    private Button btnGenerateSpec;
    private long projectId;
    private View progressView;
    /**
     * Gate read by the project sync callbacks. It is volatile because those callbacks and the
     * surface save callbacks both set or read it.
     */
    private volatile boolean isAllowedUpdating = false;

    @Inject
    SessionHandler sessionManager;

    @Inject
    ProjectSyncManager projectSyncManager;

    @Inject
    SurfaceSyncManager surfaceSyncManager;

    @Inject
    ProductRepository productRepo;

    @Inject
    @Threading.MainThread
    Executor mainThreadExecutor;

    @Inject
    WebClient webClient;

    @Inject
    ProductMappingRepository productMappingRepo;

    @Inject
    ProjectItemsRepository projectItemsRepository;

    @Inject
    SurfaceItemsRepository surfaceItemsRepository;

    @Inject
    @ProductFilters.SurfaceWizard
    ProductFiltersRepository wizardFilterRepo;

    /**
     * A negative id is rejected here. A null background leaves the key out, so onCreate falls back
     * to -1 and no image is set.
     */
    public static ProjectOverviewFragment newInstance(long projectId, Integer backgroundDrawableId) {
        if (projectId < 0) {
            throw new IllegalArgumentException("The project Id must be provided and cannot be negative");
        }

        ProjectOverviewFragment fragment = new ProjectOverviewFragment();
        Bundle args = new Bundle();
        args.putLong(PROJECT_ITEM_DATA, projectId);
        if (backgroundDrawableId != null) {
            args.putInt(PROJECT_BACKGROUND_DATA, backgroundDrawableId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Relies on item having been loaded in onCreate; the project title is inserted into the
     * localized format string.
     */
    @Override
    public String getTitle() {
        return String.format(Locale.getDefault(),
                getString(R.string.project_details_project_name), item.getTitle());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (surfacesAdapter == null) {
            List<Surface> items = getAdapterItems();
            surfacesAdapter = new ProjectOverviewSurfacesAdapter(getActivity(), items,
                    this, BaseModel.LAST_MODIFIED_DATE_ORDERING);
            surfacesAdapter.setOnDeleteListener(this);
        }

        if (productAdapter == null) {
            productAdapter = new SurfaceProductGridAdapter(getActivity(), productRepo, null, this,
                    surfaceItemsRepository, productMappingRepo);
        }

        if (surfaceFilterGridDialog == null) {
            surfaceFilterGridDialog = SurfaceProductGridFragment.newInstance(productAdapter);
        }

        // The progress bar is hidden here only when the list is non-empty; syncSurfaceData then
        // shows it again until a sync callback runs updateSurfaces.
        refreshViews(surfacesAdapter.getItems());
        setAdapter(surfacesAdapter);

        syncSurfaceData();

        if (mActionMode != null) {
            surfacesAdapter.uncheckAllItems();
            mActionMode.finish();
        }
    }

    /**
     * true starts the mode only if none is open, and false finishes an open one. Invalidating
     * afterwards makes onPrepareActionMode recompute whether edit is visible.
     */
    private void displayActionModeMenu(boolean onOff) {
        if (onOff && mActionMode == null) {
            mActionMode = getActivity().startActionMode(this);
        } else if (!onOff && mActionMode != null) {
            mActionMode.finish();
        }
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.surface_items_context_bar, menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            backgroundDrawableId = args.getInt(PROJECT_BACKGROUND_DATA, -1);
            projectId = args.getLong(PROJECT_ITEM_DATA);
        }
        item = projectItemsRepository.findProjectWithId(projectId);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main_project_overview, container, false);
        progressView = view.findViewById(R.id.progress_bar);
        final Context parent = getActivity();
        btnGenerateSpec = view.findViewById(R.id.generate_spec_button);
        btnGenerateSpec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                sessionManager.ensureLoggedIn(parent);
                sessionManager.isLoggedIn(new SessionHandler.SessionCallback() {
                    @Override
                    public void handleCallback(boolean successful) {
                        if (successful) {
                            downloadSpecification(parent);
                        }
                        btnGenerateSpec.setEnabled(true);
                    }
                });
            }
        });
        backgroundLayout = view.findViewById(R.id.choose_project_list_bg_image);
        // The -1 default and any other non-positive value leave the layout's own image in place.
        if (backgroundDrawableId > 0) {
            backgroundLayout.setImageResource(backgroundDrawableId);
        }
        return view;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        MenuItem editItem = menu.findItem(R.id.menu_edit);
        if (editItem != null) {
            editItem.setVisible(surfacesAdapter.hasSelected() && !surfacesAdapter.hasMultipleSelected());
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PullRefreshContainerView pullRefreshContainerView = view.findViewById(R.id.pull_refresh);
        pullRefreshContainerView.setList((AbsListView) view.findViewById(R.id.gridView));
        pullRefreshContainerView.setActionListener(new PullRefreshContainerView.OnActionListener() {
            @Override
            public void performListPullAction() {
                syncSurfaceData();
            }
        });
    }

    /**
     * Synchronizes the projects and then updates the surfaces shown in the view
     */
    private void syncSurfaceData() {
        // The flag is set before the request, so the result refreshes the list unless a surface
        // save clears it in the meantime.
        isAllowedUpdating = true;
        progressView.setVisibility(View.VISIBLE);
        // Success and error both redraw from the local repository, so stored surfaces still appear
        // when the sync fails.
        projectSyncManager.performSynchronization(new JsonSyncResponseHandler.SyncResultHandler<Void>() {
            @Override
            public void handleResult(Void result) {
                if (isAllowedUpdating) {
                    updateSurfaces();
                }
            }

            @Override
            public void onError() {
                if (isAllowedUpdating) {
                    updateSurfaces();
                }
            }
        });
    }

    /**
     * Updates the surface list on the overview screen from the database
     */
    private void updateSurfaces() {
        item = projectItemsRepository.findProjectWithId(projectId);

        List<Surface> surfaces = item.getSurfaces();
        surfacesAdapter.setSurfaces(surfaces);
        refreshViews(surfaces);
        listener.refreshTitle();
        progressView.setVisibility(View.GONE);
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        int i = menuItem.getItemId();
        if (i == R.id.menu_delete) {
            surfacesAdapter.deleteSelected();
            onCheckedChanged(null, false);
            if (mActionMode != null) {
                mActionMode.finish();
            }
            return true;
        } else if (i == R.id.menu_edit) {
            Surface surface = surfacesAdapter.getSelectedSurface();
            showFilterDialogForSurface(surface);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        surfacesAdapter.uncheckAllItems();
        mActionMode = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        hideBaseMenuItems(menu);
    }

    /**
     * Refreshes the display of the views based on the number of items in the list
     *
     * @param list        the filtered list of surfaces for the current project
     */
    private void refreshViews(List<Surface> list) {
        if (!list.isEmpty()) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a copy of the surfaces of the current project
     */
    private List<Surface> getAdapterItems() {
        // The adapter gets its own list, so adding to or removing from it does not change the
        // project's list.
        List<Surface> surfaceList = new ArrayList<>();
        surfaceList.addAll(item.getSurfaces());
        return surfaceList;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.project_details_context_bar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit) {
            editExistingProject(this.item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void editExistingProject(Project project) {
        // The background id is passed on so the details screen shows the same image.
        listener.transitionToFragment(ProjectDetailsFragment.newInstance(
                ProjectDetailsFragment.PROJECT_UPDATED_DATA, project.getId(), backgroundDrawableId));
    }

    @Override
    public void receivedPickedProjectId(int requestCode, int resultCode, long id) {
        item = projectItemsRepository.findProjectWithId(projectId);
        listener.refreshTitle();
    }

    @Override
    public void deleteItem(List<Surface> items) {
        surfaceItemsRepository.removeSurfaces(items);
        item = projectItemsRepository.findProjectWithId(projectId);
        projectItemsRepository.updateProject(item);
        syncSurfaceData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this screen's PDF request code is handled, and only the first grant result is
        // checked before the download is retried.
        if (requestCode == PermissionRequestCodes.PROJECT_OVERVIEW_DOWNLOAD_PDF && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadSpecification(getActivity());
            }
        }
    }

    private void downloadSpecification(Context context) {
        // Missing PDF permissions are requested first. onRequestPermissionsResult calls this
        // method again once the user grants them.
        List<String> notGrantedPermissions = PermissionUtils.filterPermissionsNotGranted(getContext(), PermissionUtils.requiredPdfPermissions());
        if (!notGrantedPermissions.isEmpty()) {
            requestPermissions(notGrantedPermissions.toArray(new String[0]), PermissionRequestCodes.PROJECT_OVERVIEW_DOWNLOAD_PDF);
        } else {
            // For a project titled "Kitchen" the file is "generated specification - Kitchen.pdf".
            final String pdfFileName = String.format("generated specification - %s.pdf", item.getTitle());
            SpecificationFileHandler specificationHandler = new SpecificationFileHandler(mainThreadExecutor, context, item) {
                @Override
                public void onDownloadComplete(byte[] body) {
                    String location = PDFTools.savePDFFile(context, body, pdfFileName);
                    PDFTools.openLocalPDF(context, location);
                }
            };
            try {
                String url = sessionManager.getProjectPaintSpecUrl();
                webClient.post(url, 30000, specificationHandler.getServiceParameters(), specificationHandler);
            } catch (Resources.NotFoundException e) {
                Log.e(getTag(), "Unable to generate spec, file not found", e);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        displayActionModeMenu(b);
    }

    @Override
    public void onCancelClick(DialogFragment dialog) {
        // not used
    }

    /**
     * A null surface opens the dialog for a new surface. Setting the target fragment lets the
     * dialog report its result back to this fragment's filter callbacks.
     */
    private void showFilterDialogForSurface(Surface surface) {
        SurfaceFilterDialogFragment surfaceFilter;
        if (surface != null) {
            surfaceFilter = SurfaceFilterDialogFragment.newInstance(surface.getId());
        } else {
            surfaceFilter = SurfaceFilterDialogFragment.newInstance(null);
        }
        surfaceFilter.setTargetFragment(this, -1);
        surfaceFilter.show(getFragmentManager(), "SurfaceFilterDialogFragment");
    }

    @Override
    public void addNewItem() {
        showFilterDialogForSurface(null);
    }

    @Override
    public void setActionBarVisibility(boolean visible) {
        displayActionModeMenu(visible);
    }

    @Override
    public void changeItemSelection(Integer selectedItemCount) {
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }

    @Override
    public void onItemClick(Surface surface, int selectedProductIndex) {
        String paintId = surface.getPaintingSystemId();
        if (paintId == null || paintId.length() == 0) {
            showFilterDialogForSurface(surface);
        } else {
            String productCode = productMappingRepo.getProductIdForPaintingSystemId(surface.getPaintingSystemId());
            ProductDetailsFragment fragment = ProductDetailsFragment.newInstanceWithoutColourAndSaveButtons(productCode);
            listener.transitionToFragment(fragment);
        }
    }

    @Override
    public void onFilterComplete(DialogFragment dialog, String name, List<String> products, Queue<SurfaceFilterDialogFragment.QuestionAndAnswer> path) {
        productAdapter.displayFilteredProducts(products, path);
        surfaceFilterGridDialog.setName(name);
        listener.transitionToFragment(surfaceFilterGridDialog);
        dialog.dismiss();
    }

    @Override
    public void onFilterEditComplete(DialogFragment dialog, String name, Long currentID,
                                     List<String> products, Queue<SurfaceFilterDialogFragment.QuestionAndAnswer> path) {
        if (products != null) {
            productAdapter.displayFilteredProducts(products, path);
            surfaceFilterGridDialog.setNameAndId(name, currentID);
            listener.transitionToFragment(surfaceFilterGridDialog);
        } else if (currentID != null) {
            Surface updatedSurface = surfaceItemsRepository.findSurfaceWithId(currentID);
            updatedSurface.setName(name);
            if (path != null) {
                updatedSurface.setPath(SurfacePathSerializer.serialize(path));
            }
            onIncludeInSpecification(updatedSurface);
        }
        if (mActionMode != null) {
            mActionMode.finish();
        }
        dialog.dismiss();
    }

    @Override
    public void onIncludeInSpecification(final Surface surface) {
        isAllowedUpdating = false;

        // An existing surface is updated locally, in the adapter and in the project's list before
        // it is pushed to the server.
        if (surfaceItemsRepository.isSurfaceSaved(surface)) {
            surfaceItemsRepository.updateSurface(surface);
            surfacesAdapter.updateItem(surface);
            item.setSurfaces(surfaceItemsRepository.getAllSurfacesForProject(item));

            surfaceSyncManager.updateSurface(surface, new JsonSyncResponseHandler.SyncResultHandler<Boolean>() {
                @Override
                public void handleResult(Boolean saved) {
                    isAllowedUpdating = true;
                }

                @Override
                public void onError() {
                    isAllowedUpdating = true;
                }
            });
        } else {
            // A new surface is attached to the current project and stored locally before the
            // server call, so it shows at once even if the call fails.
            surface.setProjectId(item.getId());
            surfaceItemsRepository.addSurface(surface);
            surfacesAdapter.add(surface);
            item.addSurface(surface);

            surfaceSyncManager.addSurface(surface, new JsonSyncResponseHandler.SyncResultHandler<Surface>() {
                @Override
                public void handleResult(Surface syncedSurface) {
                    // The server copy takes the local id and project id so that updateOrAddSurface
                    // writes to the same row. The original object keeps the server id for later
                    // updates.
                    syncedSurface.setId(surface.getId());
                    syncedSurface.setProjectId(item.getId());
                    surfaceItemsRepository.updateOrAddSurface(syncedSurface);
                    surface.setServerId(syncedSurface.getServerId());
                    surfacesAdapter.updateItem(syncedSurface);
                    isAllowedUpdating = true;
                }

                @Override
                public void onError() {
                    isAllowedUpdating = true;
                }

            });
        }

        // The product grid is dismissed in both branches once the surface is saved.
        surfaceFilterGridDialog.dismiss();
    }

    @Override
    public CategoryEntry getProductFilters() {
        return wizardFilterRepo.getProductFilters();
    }

    @Override
    public String getAnalyticsName() {
        return "ProjectOverviewFragment";
    }
}

/*
 * Drives HomeActivity through a project's screen under Robolectric. Each step acts on the views a
 * user would touch, then idles the main looper through HomeScreen.idleUntil before checking the
 * current screen or the repositories. The private helpers find the surface grid and the wizard
 * dialog, which is looked up by its fragment tag, and press wizard answers by their label. Every
 * test starts with openProject, which stores a project and taps it. Row 0 of the surface grid
 * opens the wizard, and stored surfaces follow from row 1.
 */
package com.norsazo.cooper.project.overview;

import static com.norsazo.cooper.project.ProjectScreens.clickActionItem;
import static com.norsazo.cooper.project.ProjectScreens.current;
import static com.norsazo.cooper.project.ProjectScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.PermissionUtils;
import com.norsazo.cooper.product.ProductDetailsFragment;
import com.norsazo.cooper.project.ProjectScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * A project's screen: its surfaces added through the surface wizard and its product grid, opened,
 * renamed and deleted, and its specification downloaded once logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectOverviewFragmentTest {

    /**
     * The controller is kept so the download test can pause and resume the activity after logging
     * in.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    /**
     * The storage root is set before the activity starts; the download test later reads the PDF
     * from the Downloads folder under that root.
     */
    @Before
    public void setUp() throws Exception {
        // as on a device, Downloads is a folder of the external storage (where the file provider looks)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        controller = HomeScreen.startController();
        home = controller.get();
    }

    private static GridView surfaces(ProjectOverviewFragment overview) {
        return overview.getView().findViewById(R.id.gridView);
    }

    /**
     * Returns null until the wizard has been shown, which is why tests wait on wizard() != null
     * after tapping the add row.
     */
    private SurfaceFilterDialogFragment wizard() {
        return (SurfaceFilterDialogFragment) home.getSupportFragmentManager().findFragmentByTag("SurfaceFilterDialogFragment");
    }

    /**
     * Matches the button label exactly and asserts that the button is enabled before clicking, so
     * the test fails on an answer disabled for want of a name. Text that matches no button throws
     * AssertionError.
     */
    private void answer(String text) throws InterruptedException {
        ViewGroup answers = wizard().getDialog().findViewById(R.id.answer_buttons);
        for (int i = 0; i < answers.getChildCount(); i++) {
            if (((Button) answers.getChildAt(i)).getText().toString().equals(text)) {
                assertTrue(answers.getChildAt(i).isEnabled());
                answers.getChildAt(i).performClick();
                HomeScreen.idleUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no answer " + text);
    }

    /**
     * Reads the wizard's current question label, to tell which step of the wizard is showing.
     */
    private String question() {
        return ((TextView) wizard().getDialog().findViewById(R.id.label_question)).getText().toString();
    }

    @Test
    public void addsOpensRenamesAndDeletesSurfaces() throws Exception {
        // openProject returns whatever fragment is current after the tap; assigning it here casts
        // it to ProjectOverviewFragment.
        ProjectOverviewFragment overview = ProjectScreens.openProject(home, "Hall");
        assertEquals("Project: Hall", home.getTitle().toString());
        row(surfaces(overview), 0).findViewById(android.R.id.text1).performClick();
        HomeScreen.idleUntil(() -> wizard() != null);
        ((EditText) wizard().getDialog().findViewById(R.id.text_surface_name)).setText("Front door");
        // With a name entered, the first answer moves on to the look question, and answering that
        // one ends the wizard on the product grid.
        answer("Door or skirting");
        assertEquals("Which look?", question());
        answer("Shiny");

        // the painting system's product, to include in the specification
        SurfaceProductGridFragment products = (SurfaceProductGridFragment) current(home);
        GridView grid = products.getView().findViewById(R.id.gridView);
        // These two answers narrow the grid down to a single product, P200.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("P200", ((com.norsazo.product.Product) grid.getAdapter().getItem(0)).getProductCode());
        row(grid, 0).findViewById(R.id.include_in_specification_button).performClick();
        HomeScreen.idleUntil(() -> true);
        // Including the product returns to the same overview instance, with the new surface in row
        // 1.
        assertTrue(current(home) == overview);
        assertEquals("Front door", ((TextView) row(surfaces(overview), 1).findViewById(android.R.id.text1)).getText().toString());
        Surface stored = overview.surfaceItemsRepository.getAllSurfacesForProject(overview.projectItemsRepository.getAllProjects().get(0)).get(0);
        // The stored surface keeps the painting system chosen by the answers, and its path joins
        // the answers with " > ".
        assertEquals("SYS-WOOD-GLOSS", stored.getPaintingSystemId());
        assertEquals("Door or skirting > Shiny", stored.getPath());

        // Tapping an existing surface opens its product details rather than the wizard; going back
        // returns to the overview.
        row(surfaces(overview), 1).findViewById(android.R.id.text1).performClick();
        HomeScreen.idleUntil(() -> true);
        assertTrue(current(home) instanceof ProductDetailsFragment);
        home.onBackPressed();
        HomeScreen.idleUntil(() -> true);

        // renaming alone: Finish
        row(surfaces(overview), 1).findViewById(R.id.checkbox).performClick();
        clickActionItem(overview, R.id.menu_edit);
        // The edit action reopens the wizard filled with the current name, and its positive button
        // saves a new name without asking the questions again.
        assertEquals("Front door", ((EditText) wizard().getDialog().findViewById(R.id.text_surface_name)).getText().toString());
        ((EditText) wizard().getDialog().findViewById(R.id.text_surface_name)).setText("Back door");
        ((AlertDialog) wizard().getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HomeScreen.idleUntil(() -> true);
        assertEquals("Back door", overview.surfaceItemsRepository.findSurfaceWithId(stored.getId()).getName());

        row(surfaces(overview), 1).findViewById(R.id.checkbox).performClick();
        clickActionItem(overview, R.id.menu_delete);
        // Deleting asks for confirmation first; only the alert's positive button removes the row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HomeScreen.idleUntil(() -> true);
        // A count of one leaves only the add row in the grid, while the repository still finds the
        // surface, now marked for deletion rather than removed.
        assertEquals(1, surfaces(overview).getAdapter().getCount());
        assertTrue(overview.surfaceItemsRepository.findSurfaceWithId(stored.getId()).isMarkedForDeletion());
    }

    @Test
    public void theWizardWaitsForANameAndGoesBackAQuestion() throws Exception {
        ProjectOverviewFragment overview = ProjectScreens.openProject(home, "Porch");
        row(surfaces(overview), 0).findViewById(android.R.id.text1).performClick();
        HomeScreen.idleUntil(() -> wizard() != null);
        ViewGroup answers = wizard().getDialog().findViewById(R.id.answer_buttons);
        // The wizard opens with three answers, and the first is disabled while no name has been
        // entered.
        assertEquals(3, answers.getChildCount());
        assertFalse(answers.getChildAt(0).isEnabled());

        ((EditText) wizard().getDialog().findViewById(R.id.text_surface_name)).setText("Wall");
        answer("Door or skirting");
        View back = wizard().getDialog().findViewById(R.id.button_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        // After an answer the back button shows and the name field is hidden, so a name can only
        // be entered on the first question.
        assertEquals(View.GONE, wizard().getDialog().findViewById(R.id.surface_name_layout).getVisibility());
        back.performClick();
        // The question is checked straight after the click with no idle, so going back takes
        // effect at once.
        assertEquals("Which surface is it?", question());
        // Interior wall reaches the product grid after this single answer, with P100 first.
        answer("Interior wall");
        GridView grid = current(home).getView().findViewById(R.id.gridView);
        assertEquals("P100", ((com.norsazo.product.Product) grid.getAdapter().getItem(0)).getProductCode());
        // the surface keeps the answers given, not the one taken back
        row(grid, 0).findViewById(R.id.include_in_specification_button).performClick();
        HomeScreen.idleUntil(() -> current(home) == overview);
        assertEquals("Interior wall", overview.surfaceItemsRepository.getAllSurfacesForProject(
                overview.projectItemsRepository.getAllProjects().get(0)).get(0).getPath());
    }

    @Test
    public void theSpecificationIsDownloadedAndOpenedOnceLoggedIn() throws Exception {
        // A fresh random user is registered first, so the log-in below does not depend on accounts
        // left by other tests.
        String user = ProjectScreens.newUser("painted5");
        ProjectOverviewFragment local = ProjectScreens.openProject(home, "Garage");
        // Going back leaves the project's screen for the projects tab, whose log-in button logIn
        // presses.
        home.onBackPressed();
        ProjectScreens.logIn(home, user, "painted5");
        // After the pause and resume, the test waits until the stored project carries a server id
        // before tapping it again.
        controller.pause().resume();
        HomeScreen.idleUntil(() -> local.projectItemsRepository.getAllProjects().get(0).getServerId() != null);
        ProjectOverviewFragment overview = ProjectScreens.tapProject(home, "Garage");

        Application app = home.getApplication();
        // The permissions PermissionUtils lists for PDFs are granted before the spec button is
        // pressed.
        shadowOf(app).grantPermissions(PermissionUtils.requiredPdfPermissions());
        overview.getView().findViewById(R.id.generate_spec_button).performClick();
        Intent[] started = new Intent[1];
        // Polls the started activities until one appears; the one-element array lets the lambda
        // keep the intent it found.
        HomeScreen.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        // The chooser carries the actual view intent in its EXTRA_INTENT extra.
        Intent view = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "generated specification - Garage.pdf");
        // The expected content URI is the file provider's downloads path followed by the file
        // name, encoded so the spaces and dash in it survive.
        assertEquals(Uri.parse("content://com.norsazo.cooper/downloads/" + Uri.encode(pdf.getName())), view.getData());
        // Reading the bytes as ISO-8859-1 maps each byte to one character, so the %PDF header
        // check works on binary content.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // Waits for the web client's network work to finish, so it does not run into the next
        // test.
        ProjectScreens.awaitQuiet(overview.webClient);
    }
}

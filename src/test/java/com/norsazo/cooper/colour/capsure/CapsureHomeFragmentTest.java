package com.norsazo.cooper.colour.capsure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.colour.ColourJourney;
import com.norsazo.cooper.colour.chooser.ChooseColourSectionActions;
import com.norsazo.cooper.views.PaintColourView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CapsureStandInDevice;

@RunWith(RobolectricTestRunner.class)
public class CapsureHomeFragmentTest {

    @Test
    public void connectsToThePairedDeviceAndListsItsMeasurementsNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // sky, a colour that isn't in the palette, poppy
        CapsureStandInDevice device = CapsureStandInDevice.pair(app.getString(R.string.capsureDeviceName),
                "30BB 55/173", "99XX 99/999", "09YR 15/553");
        HomeActivity home = ColourJourney.coloursTab();
        ColourJourney.click(ColourJourney.chooserRow(home, ChooseColourSectionActions.class).findViewById(R.id.connect_capsure_button));
        CapsureHomeFragment capsure = ColourJourney.current(home);
        // The list fragment is only added to the child frame after connecting, so it is awaited
        // before being looked up and cast.
        HomeScreen.idleUntil(() -> capsure.getChildFragmentManager().findFragmentById(R.id.capsure_colours_frame) != null);
        CapsureColoursListFragment measured = (CapsureColoursListFragment) capsure.getChildFragmentManager()
                .findFragmentById(R.id.capsure_colours_frame);
        // Waits for an adapter holding exactly three rows, one per reading; reading rows before
        // this would see a null adapter.
        HomeScreen.idleUntil(() -> measured.getListAdapter() != null && measured.getListAdapter().getCount() == 3);
        assertEquals(114, colourAt(measured, 0).getId());
        // A reading with no palette match shows as Colour.NONE, and its row is disabled so it
        // can't be picked.
        assertEquals(Colour.NONE, colourAt(measured, 1));
        assertFalse(measured.getListAdapter().isEnabled(1));
        assertEquals(109, colourAt(measured, 2).getId());

        // a new measurement comes first
        device.measure("90BG 31/337");
        HomeScreen.idleUntil(() -> measured.getListAdapter().getCount() == 4);
        // The new reading takes position 0 ahead of the earlier three, which is the newest-first
        // order the test name states.
        assertEquals(110, colourAt(measured, 0).getId());

        ListView rows = measured.getListView();
        // Clicking row 0, colour 110, opens its detail, whose name becomes the home screen's
        // title.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ColourJourney.idle();
        assertEquals("Lagoon", home.getTitle().toString());
    }

    /**
     * Builds the row at this position afresh from the adapter, with no view to recycle, and reads
     * the colour off its chip; the row layout must contain a PaintColourView with id chip.
     */
    private static Colour colourAt(CapsureColoursListFragment measured, int position) {
        ListAdapter rows = measured.getListAdapter();
        View row = rows.getView(position, null, measured.getListView());
        return ((PaintColourView) row.findViewById(R.id.chip)).getColour();
    }
}

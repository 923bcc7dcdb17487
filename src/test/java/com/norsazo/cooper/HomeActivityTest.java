/*
 * Checks HomeActivity as host of the fragments in its home_content container. When a picking
 * fragment finishes through ColourPicking or ProjectPicking, the host takes it off and hands the
 * picked value to the fragment shown beneath. show adds a fragment through transitionToFragment
 * and runs pending transactions at once, so the test can read the current fragment straight away.
 */
package com.norsazo.cooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.base.ColourPicking;
import com.norsazo.cooper.project.ProjectPicking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen as the host through which the fragments move and hand picks back. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    public static class Receiver extends Fragment implements ColourPicking.ColourPickingReceiver, ProjectPicking.ProjectPickingReceiver {
        int colourId;
        long projectId;

        @Override
        public void receivedPickedColourId(int colourId) {
            this.colourId = colourId;
        }

        @Override
        public void receivedPickedProjectId(int req, int res, long projectId) {
            // Packs the three values into one number so a single assert checks them all: request
            // 1, result 2 and project 7 give 1*100 + 2*10 + 7 = 127.
            this.projectId = req * 100 + res * 10 + projectId;
        }
    }

    private final HomeActivity home = HomeScreen.home();

    private Fragment show(Fragment fragment) {
        home.transitionToFragment(fragment);
        home.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    private Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.home_content);
    }

    @Test
    public void aFinishedPickerIsTakenOffAndTheScreenBelowReceivesThePick() {
        Receiver receiver = (Receiver) show(new Receiver());
        // The plain Fragment shown over the receiver acts as the picker; finishing it with 102
        // brings the receiver back with colourId set.
        ColourPicking.onFragmentFinishedWithColourId(show(new Fragment()), 102);
        assertSame(receiver, current());
        assertEquals(102, receiver.colourId);

        ProjectPicking.onFragmentFinishedWithProjectId(show(new Fragment()), 1, 2, 7);
        assertSame(receiver, current());
        assertEquals(127, receiver.projectId);

        // the first screen is the last one the back stack holds; after it nothing is handed back
        home.onFragmentFinished();
        assertNotSame(receiver, current());
        // A receiver added directly with commitNow is not put on the back stack, so finishing with
        // colour 103 leaves its colourId at the default 0.
        Receiver alone = new Receiver();
        home.getSupportFragmentManager().beginTransaction().add(R.id.home_content, alone).commitNow();
        ColourPicking.onFragmentFinishedWithColourId(alone, 103);
        assertEquals(0, alone.colourId);
    }
}

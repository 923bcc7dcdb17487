/*
 * Checks that CooperFragmentUtils gives a fragment its host as listener only when the host
 * implements CooperFragmentListener. After detaching, or when attached to a plain Activity, the
 * fragment gets the shared dummy listener.
 */
package com.norsazo.cooper.base;

import static org.junit.Assert.assertSame;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CooperFragmentUtilsTest {

    /**
     * Empty implementations, since the test only needs a host that is a CooperFragmentListener.
     */
    public static class HostActivity extends Activity implements CooperFragmentListener {
        @Override public void refreshTitle() { }
        @Override public void onFragmentFinished() { }
        @Override public void transitionToFragment(Fragment fragment) { }
        @Override public void onSearch() { }
    }

    private CooperFragmentListener listener;
    /**
     * Records whatever listener the utilities set, so each assertSame below can compare it by
     * identity.
     */
    private final CooperFragment fragment = new CooperFragment() {
        @Override
        public void setListener(CooperFragmentListener l) {
            listener = l;
        }
    };

    @Test
    public void aFragmentTalksToItsHostOnlyWhileAttachedToAListeningHost() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).get();
        CooperFragmentUtils.onAttach(fragment, host);
        assertSame(host, listener);

        CooperFragmentUtils.onDetach(fragment);
        assertSame(CooperFragmentUtils.DUMMY_LISTENER, listener);

        // The fragment still holds the dummy from onDetach, and attaching it to a host that is not
        // a listener leaves the dummy in place.
        CooperFragmentUtils.onAttach(fragment, Robolectric.buildActivity(Activity.class).get());
        assertSame(CooperFragmentUtils.DUMMY_LISTENER, listener);
    }
}

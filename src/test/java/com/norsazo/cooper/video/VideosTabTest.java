/*
 * Drives the videos tab of the home screen under Robolectric from start to end: the grid fills
 * with the stored videos, a tap on one opens its detail in the home content area, and the detail's
 * play button starts a view intent for that video's player address.
 */
package com.norsazo.cooper.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideosTabTest {

    @Test
    public void listsTheStoredVideosWithTheServicesTitlesAndPlaysOne() throws Exception {
        HomeActivity home = HomeScreen.start();
        View tab = HomeScreen.openTab(home, R.string.title_tab_videos).getView();
        GridView grid = tab.findViewById(R.id.gridView);
        // The test waits until the grid has an adapter, because the count and items below can't be
        // read before one is set.
        HomeScreen.idleUntil(() -> grid.getAdapter() != null);

        // the ids of the served data update, in their order
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Painting a feature wall", ((VideoListAdapter.VideoItem) grid.getAdapter().getItem(0)).getVideo().getName());
        assertEquals("Preparing woodwork", ((VideoListAdapter.VideoItem) grid.getAdapter().getItem(2)).getVideo().getName());

        // Clicks position 1 with id 1 and no child view, which is the middle video of the three,
        // the one neither assertion above names.
        grid.performItemClick(null, 1, 1);
        // Runs any fragment transaction the click committed, so that the fragment found in
        // home_content below is the detail one.
        home.getSupportFragmentManager().executePendingTransactions();
        View detail = home.getSupportFragmentManager().findFragmentById(R.id.home_content).getView();
        assertEquals("Choosing colours for a small room", ((TextView) detail.findViewById(R.id.videoTitle)).getText().toString());
        assertEquals("Light colours, one accent and a matt finish.",
                ((TextView) detail.findViewById(R.id.videoDescription)).getText().toString());

        detail.findViewById(R.id.buttonPlayVideo).performClick();
        // Robolectric records the activities started through the application, and the next one is
        // the intent from the play button.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.parse("https://player.vimeo.com/video/22439234"), play.getData());
    }
}

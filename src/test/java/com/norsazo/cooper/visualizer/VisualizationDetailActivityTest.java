/*
 * Checks that the detail screen of a saved visualization shows its stored picture, and that it
 * finishes at once once that visualization has been removed. The repository comes from injecting a
 * detail activity that is never started, so the test writes to the same saved items that the
 * launched screens read.
 */
package com.norsazo.cooper.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.CooperApplication;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisualizationDetailActivityTest {

    @Test
    public void showsTheSavedVisualizationsPictureAndClosesForOneThatIsGone() throws Exception {
        HomeActivity home = HomeScreen.home();
        VisualizationDetailActivity injected = new VisualizationDetailActivity();
        CooperApplication.get(home).inject(injected);
        SavedItemsRepository savedItems = injected.savedItemsRepository;
        savedItems.saveNewVisualization(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888), null,
                DecorationColour.listFrom(List.of(109), List.of(), List.of()));
        // The visualization the screen is launched for is the first of the saved visualizations
        // sorted by date.
        SavedItemsRepository.Visualization saved = savedItems.getSavedItemsSortedByDate(SavedItemsRepository.Visualization.class).get(0);

        Activity detail = HomeScreen.launch(VisualizationDetailActivity.createIntent(home, saved)).get();
        ImageView image = detail.findViewById(R.id.visualization_image);
        // A width of 60 matches the 60 by 40 bitmap saved above.
        assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        savedItems.removeItem(saved);
        // The same intent, launched after the item is removed, leaves the activity finishing
        // instead of showing a picture.
        assertTrue(HomeScreen.launch(VisualizationDetailActivity.createIntent(home, saved)).get().isFinishing());
    }
}

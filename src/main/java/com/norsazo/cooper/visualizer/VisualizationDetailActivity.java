/*
 * Shows the full-size picture of one saved visualization. A caller builds the launch intent with
 * createIntent, which stores the visualization's full-size image path as an extra. onCreate turns
 * that path back into a File and asks the injected SavedItemsRepository for the matching
 * visualization. If none is found it closes at once; otherwise it draws the visualization's bitmap
 * into the layout's image view.
 */
package com.norsazo.cooper.visualizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;

import java.io.File;

import javax.inject.Inject;

/**
 * Shows a saved visualization's picture. The intent names the visualization by its image file.
 */
public class VisualizationDetailActivity extends BaseActivity {

    private static final String EXTRA_IMAGE_FILE = "com.norsazo.cooper.visualizer.IMAGE_FILE";

    @Inject
    SavedItemsRepository savedItemsRepository;

    public static Intent createIntent(Activity activity, SavedItemsRepository.Visualization visualization) {
        Intent intent = new Intent(activity, VisualizationDetailActivity.class);
        // Only the path string travels in the intent, and that file is the key the repository
        // later uses to find the visualization again.
        intent.putExtra(EXTRA_IMAGE_FILE, visualization.getFullsizeImageFile().getPath());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visualization_detail);
        // getStringExtra returns null when the activity was not started through createIntent, and
        // new File(null) throws, so launches need the extra that createIntent sets.
        SavedItemsRepository.Visualization visualization =
                savedItemsRepository.getVisualizationWithFile(new File(getIntent().getStringExtra(EXTRA_IMAGE_FILE)));
        // The visualization may have been deleted since the list showed it.
        if (visualization == null) {
            finish();
            return;
        }
        ImageView image = viewById(R.id.visualization_image);
        image.setImageBitmap(visualization.createVisualizationBitmap());
    }

    @Override
    public boolean isModalWorkflow() {
        return true;
    }

    @Override
    public String getAnalyticsName() {
        return "VisualizationDetail";
    }
}

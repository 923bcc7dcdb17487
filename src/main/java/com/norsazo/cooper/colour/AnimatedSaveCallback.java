/*
 * Runs a subclass hook after a short scale animation on a given view. The repository calls saved
 * or removed, pulse scales the view out and back in two steps, and onSaved or onRemoved runs at
 * the end. shouldSave approves every item, so no confirmation is ever asked.
 */
package com.norsazo.cooper.colour;

import android.view.View;

import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.saveditems.Saveable;

/**
 * Saves without asking, and shows the change on the saved thing's view: it swells when saved and
 * shrinks when removed, then springs back, after which onSaved or onRemoved runs.
 */
public abstract class AnimatedSaveCallback implements SavedItemsRepository.SaveCallback {

    private static final float SAVED_SCALE = 1.1f;
    private static final float REMOVED_SCALE = 0.9f;
    /**
     * Each of the two pulse steps lasts this long, so the hook runs about 300 ms after saved or
     * removed.
     */
    private static final long STEP_MS = 150;

    private final View view;

    public AnimatedSaveCallback(View view) {
        this.view = view;
    }

    @Override
    public boolean shouldSave(Saveable s) {
        return true;
    }

    @Override
    public void saved() {
        pulse(SAVED_SCALE, new Runnable() {
            @Override
            public void run() {
                onSaved();
            }
        });
    }

    @Override
    public void removed() {
        pulse(REMOVED_SCALE, new Runnable() {
            @Override
            public void run() {
                onRemoved();
            }
        });
    }

    /**
     * Chains two animations: scale to the given factor, then, in the first one's end action, back
     * to 1 with then as the second one's end action. With no view the hook runs at once.
     */
    private void pulse(float scale, final Runnable then) {
        if (view == null) {
            then.run();
            return;
        }
        view.animate().scaleX(scale).scaleY(scale).setDuration(STEP_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleX(1f).scaleY(1f).setDuration(STEP_MS).withEndAction(then);
            }
        });
    }

    public abstract void onSaved();

    public abstract void onRemoved();
}

/*
 * Checks that ViewAnimator.animateToView reports its end to the completion listener: at once with
 * no target, and only after the animation's time passes when a target is given.
 */
package com.norsazo.cooper.animation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewAnimatorTest {

    /**
     * Counts listener calls over both animations in the test.
     */
    private int finished;

    private final ViewAnimator.CompletionListener listener = new ViewAnimator.CompletionListener() {
        @Override
        public void finished() {
            finished++;
        }
    };

    @Test
    public void theCallerHearsTheEndWhetherOrNotThereIsATargetToFlyTo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        View source = new View(activity);
        View target = new View(activity);
        layout.addView(source, new LinearLayout.LayoutParams(100, 100));
        layout.addView(target, new LinearLayout.LayoutParams(20, 20));
        activity.setContentView(layout);
        // Idling runs the layout pass so both views have sizes and positions before they animate.
        shadowOf(Looper.getMainLooper()).idle();

        ViewAnimator.animateToView(source, null, listener);
        assertEquals(1, finished);

        ViewAnimator.animateToView(source, target, listener);
        assertEquals(1, finished);
        // Moving the paused main looper's clock on by one second lets the animation run out and
        // call the listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, finished);
    }
}

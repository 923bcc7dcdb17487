package com.norsazo.cooper.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

/**
 * Flies a picture of one view onto another (e.g. a colour into the basket icon), shrinking and
 * fading it on the way, in the overlay of the window's root view.
 */
public final class ViewAnimator {

    public interface CompletionListener {
        void finished();
    }

    private static final long DURATION_MS = 600;

    private ViewAnimator() {
    }

    /**
     * The listener is told when the picture arrives; at once when there is nothing to animate
     * (no target on screen, or a source not laid out yet).
     */
    public static void animateToView(View source, View target, final CompletionListener listener) {
        if (source == null || target == null || source.getWidth() == 0 || source.getHeight() == 0
                || !(source.getRootView() instanceof ViewGroup)) {
            listener.finished();
            return;
        }
        final ViewGroup root = (ViewGroup) source.getRootView();
        Bitmap picture = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        source.draw(new Canvas(picture));
        final BitmapDrawable flyer = new BitmapDrawable(source.getResources(), picture);

        int[] rootAt = new int[2];
        int[] from = new int[2];
        int[] to = new int[2];
        root.getLocationInWindow(rootAt);
        source.getLocationInWindow(from);
        target.getLocationInWindow(to);
        final float fromX = from[0] - rootAt[0];
        final float fromY = from[1] - rootAt[1];
        final float fromWidth = source.getWidth();
        final float fromHeight = source.getHeight();
        final float toX = to[0] - rootAt[0];
        final float toY = to[1] - rootAt[1];
        final float toWidth = Math.max(target.getWidth(), 1);
        final float toHeight = Math.max(target.getHeight(), 1);

        flyer.setBounds((int) fromX, (int) fromY, (int) (fromX + fromWidth), (int) (fromY + fromHeight));
        root.getOverlay().add(flyer);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                float left = fromX + (toX - fromX) * f;
                float top = fromY + (toY - fromY) * f;
                float width = fromWidth + (toWidth - fromWidth) * f;
                float height = fromHeight + (toHeight - fromHeight) * f;
                flyer.setBounds((int) left, (int) top, (int) (left + width), (int) (top + height));
                flyer.setAlpha((int) (255 * (1f - f / 2)));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                root.getOverlay().remove(flyer);
                listener.finished();
            }
        });
        animator.start();
    }
}

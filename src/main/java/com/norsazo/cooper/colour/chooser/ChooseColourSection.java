/*
 * Base class for the sections of the colour chooser screen, holding a context and a listener and
 * requiring subclasses to build their view. getListener never returns null: a missing listener is
 * replaced by one whose callbacks do nothing, so subclasses can call it without checking.
 * ChooseColourSectionListener lists the callbacks that ChooseColourFragment implements.
 */
package com.norsazo.cooper.colour.chooser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norsazo.colour.collection.Collection;

public abstract class ChooseColourSection {

    private final Context ctx;
    private final ChooseColourSectionListener baseListener;

    public ChooseColourSection(final Context ctx,
            final ChooseColourSectionListener listener) {
        this.ctx = ctx;
        this.baseListener = listener;
    }

    protected Context getContext() {
        return ctx;
    }

    /**
     * When no listener was given, each call creates a new no-op listener.
     */
    protected ChooseColourSectionListener getListener() {
        if (baseListener != null) {
            return baseListener;
        } else {
            // Do nothing in listener methods
            return new ChooseColourSectionListener() {
                @Override
                public void onSearch() {}

                @Override
                public void onConnectCapsure() {}

                @Override
                public void onPickColour() {}

                @Override
                public void onBrowsePalette() {}

                @Override
                public void onPalettePickedWithId(String paletteId) {}

                @Override
                public void onColourPickedWithId(int colourId) {}

                @Override
                public void onCollectionPicked(Collection collection) {}
            };
        }
    }

    /**
     * Package-private; callers may pass null for reusableView, as ChooseColourFragment does.
     */
    abstract View getView(View reusableView, ViewGroup parent);

    public interface ChooseColourSectionListener {
        void onSearch();

        void onConnectCapsure();

        void onPickColour();

        void onBrowsePalette();

        void onPalettePickedWithId(String paletteId);

        void onColourPickedWithId(int colourId);

        void onCollectionPicked(Collection collection);
    }
}

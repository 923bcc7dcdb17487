/*
 * Builds the list row for one colour collection: an optional localized header, then one tappable
 * child per subcollection, each click reporting that subcollection to the section listener. The
 * child's view type follows its display style: colour style shows a swatch, image style a masked
 * asset image scaled to a fixed height, and icon style a title with the asset image loaded
 * asynchronously as its left icon. Rows are reused, so getView clears and rebuilds the children on
 * every call.
 */
package com.norsazo.cooper.colour.chooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsazo.colour.collection.Collection;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.BitmapMasker;
import com.norsazo.cooper.infrastructure.LocalBitmapLoader;
import com.norsazo.cooper.views.PaintColourView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ChooseColourSectionCollection extends ChooseColourSection {

    private final Collection collection;
    private final DataLocalization dataLocalization;

    public ChooseColourSectionCollection(Context context,
                                         final ChooseColourSectionListener listener,
                                         Collection collection,
                                         DataLocalization dataLocalization) {
        super(context, listener);
        this.collection = collection;
        this.dataLocalization = dataLocalization;
    }


    View getView(View view, ViewGroup parent) {

        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_choose_colour_item, parent, false);
        }

        String collectionTitle = dataLocalization.getLocalizedCollectionNameForMenu(collection.getName());
        TextView titleView = (TextView) view.findViewById(R.id.header_title);
        // Visibility is set in both branches because a reused row may still carry the previous
        // collection's state; an empty name leaves only the children.
        if (collectionTitle.length() > 0) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(collectionTitle);
        } else {
            titleView.setVisibility(View.GONE);
        }

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linear_layout);
        // Clears children left from the previous use of a recycled row; without this,
        // subcollection views would accumulate.
        linearLayout.removeAllViews();

        // Set only after an icon-style child, so a square gap follows each icon that has a
        // successor and none trails the last child: styles ICON, COLOUR, ICON give icon, gap,
        // colour, icon.
        boolean addGapBeforeNextView = false;
        for (final Collection subcollection : collection.getSubCollections()) {

            if(addGapBeforeNextView) {
                View gap = new View(getContext());

                int gapSize = getContext().getResources().getDimensionPixelSize(R.dimen.choose_colour_item_gap);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(gapSize, gapSize);
                linearLayout.addView(gap, layoutParams);
                addGapBeforeNextView = false;
            }

            // Stays null for any display style not handled below, and such subcollections are
            // skipped with no view or listener.
            View collectionView = null;
            switch (subcollection.getDisplayStyle()) {
                case COLOUR:
                    collectionView = new CollectionColourIconView(getContext(), subcollection, dataLocalization);
                    break;
                case IMAGE:
                    collectionView = new CollectionImageButtonView(getContext(), subcollection);
                    break;
                case ICON:
                    collectionView = new CollectionImageIconView(getContext(), subcollection, dataLocalization);
                    addGapBeforeNextView = true;
                    break;
            }

            if (collectionView != null) {
                // The final loop variable lets each listener report its own subcollection rather
                // than the last one iterated.
                collectionView.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        getListener().onCollectionPicked(subcollection);
                    }
                });
                linearLayout.addView(collectionView);
            }
        }

        return view;
    }

    /**
     * Inflates its layout into itself, so this FrameLayout is the clickable child and the swatch
     * inside it is labelled with the localized collection name.
     */
    private static class CollectionColourIconView extends FrameLayout {

        public CollectionColourIconView(Context context, Collection collection, DataLocalization dataLocalization) {
            super(context, null);

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.choose_colour_collection_colour_icon, this, true);
            PaintColourView colourView = (PaintColourView) view.findViewById(R.id.paint_colour_view);

            String collectionTitle = dataLocalization.getLocalizedCollectionNameForMenu(collection.getName());
            colourView.setColour(collection.getIconColourRGB(), collectionTitle);
        }
    }

    private static class CollectionImageButtonView extends FrameLayout {

        public CollectionImageButtonView(Context context, Collection collection) {
            super(context, null);

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.choose_colour_collection_image_button, this, true);
            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);

            // Width keeps the asset's aspect ratio at a fixed height: a 400×200 image with a 100
            // px height gives scale 0.5 and width 200.
            int[] dims = LocalBitmapLoader.getBitmapDimensionsFromAssets(getContext(), collection.getImagePath());
            int height = getContext().getResources().getDimensionPixelSize(R.dimen.choose_colour_collection_image_height);
            float scale = height / (float)dims[1];
            int width = Math.round(scale * dims[0]);

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            imageView.setLayoutParams(layoutParams);

            Uri imageUri = LocalBitmapLoader.getUriForBitmapFromAssets(getContext(), collection.getImagePath());
            // The size is set before the asynchronous load, so the row is laid out at its final
            // size while Picasso fetches and masks the bitmap.
            Picasso.get().load(imageUri).transform(new BitmapMasker(context)).into(imageView);
        }
    }

    private static class CollectionImageIconView extends FrameLayout {

        /**
         * Kept in a field because Picasso holds a Target only weakly; without it the target could
         * be collected before the bitmap arrives, and the icon would never appear.
         */
        private Target compoundDrawableTarget;

        public CollectionImageIconView(Context context, Collection collection, DataLocalization dataLocalization) {
            super(context, null);

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.choose_colour_collection_image_icon, this, true);

            String collectionTitle = dataLocalization.getLocalizedCollectionNameForMenu(collection.getName());
            TextView titleView = (TextView) view.findViewById(R.id.title_view);
            titleView.setText(collectionTitle);

            Uri imageUri = LocalBitmapLoader.getUriForBitmapFromAssets(getContext(), collection.getImagePath());
            compoundDrawableTarget = new CompoundDrawableTarget(titleView);
            Picasso.get().load(imageUri).into(compoundDrawableTarget);
        }

        /**
         * Non-static so it can use the enclosing view's resources when wrapping the bitmap.
         */
        private class CompoundDrawableTarget implements Target {

            private final TextView textView;
            public CompoundDrawableTarget(TextView textView) {
                this.textView = textView;
            }

            /**
             * Places the bitmap as the left compound drawable at its intrinsic size, clearing any
             * other compound drawables on the title.
             */
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            /**
             * Nothing is shown before loading or on failure, so the title then appears without an
             * icon.
             */
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        }
    }
}

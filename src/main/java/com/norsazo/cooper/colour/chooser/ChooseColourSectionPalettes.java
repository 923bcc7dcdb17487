/*
 * Builds the list row that offers palettes: a fixed header followed by one masked icon per palette
 * id, in list order, each click reporting its id to the section listener. Icons are read from
 * assets by a path derived from the id and sized to a fixed height before Picasso loads them.
 */
package com.norsazo.cooper.colour.chooser;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.BitmapMasker;
import com.norsazo.cooper.infrastructure.LocalBitmapLoader;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChooseColourSectionPalettes extends ChooseColourSection {

    private final List<String> paletteIds;

    public ChooseColourSectionPalettes(Context context, List<String> paletteIds, final ChooseColourSectionListener listener) {
        super(context, listener);
        this.paletteIds = paletteIds;
    }

    View getView(View view, ViewGroup parent) {

        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_choose_colour_item, parent, false);
        }

        ((TextView) view.findViewById(R.id.header_title)).setText(R.string.title_choose_palette);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linear_layout);
        // Recycled rows keep their old palette views, so they are cleared before the list is
        // rebuilt; an empty id list leaves just the header.
        linearLayout.removeAllViews();

        for (final String paletteId : this.paletteIds) {

            View paletteView = new PaletteView(getContext(), paletteId);
            paletteView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    getListener().onPalettePickedWithId(paletteId);
                }
            });

            linearLayout.addView(paletteView);
        }

        return view;
    }

    private static class PaletteView extends FrameLayout {

        public PaletteView(Context context, String paletteId) {
            super(context, null);

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.choose_colour_palette, this, true);

            // An id of spring resolves to palette/spring_palette_icon.png in the assets; the same
            // path drives both the size lookup and the image load.
            String imagePath = String.format("palette/%s_palette_icon.png", paletteId);
            ImageView imageView = (ImageView)view.findViewById(R.id.image_view);

            int[] dims = LocalBitmapLoader.getBitmapDimensionsFromAssets(getContext(), imagePath);
            int height = getContext().getResources().getDimensionPixelSize(R.dimen.choose_colour_palette_icon_height);
            // Aspect-preserving sizing at a fixed height: a 300×150 icon at a 60 px height gets
            // scale 0.4 and width 120.
            float scale = height / (float)dims[1];
            int width = Math.round(scale * dims[0]);

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            imageView.setLayoutParams(layoutParams);

            Uri imageUri = LocalBitmapLoader.getUriForBitmapFromAssets(getContext(), imagePath);
            Picasso.get().load(imageUri).transform(new BitmapMasker(context)).into(imageView);
        }
    }
}

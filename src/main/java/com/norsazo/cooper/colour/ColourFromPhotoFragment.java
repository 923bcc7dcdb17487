/*
 * Lets the user touch a photo loaded from a URI to sample one pixel, shows an enlarged loupe at
 * that point, and fills the chip views with the catalogue colours nearest to that pixel. onCreate
 * reads the URI. onViewCreated collects the chips, decodes the loupe frame, restores any saved
 * touch point and waits for the first layout before Picasso loads the photo into photoTarget.
 * onBitmapLoaded stores displayPhoto, attaches the touch listener and redraws the saved point.
 * Each touch then goes through drawLoupe, which refreshes closestMatches and the relative touch
 * point that onSaveInstanceState writes out. Tapping a chip saves that colour as recent and either
 * returns its id to the caller or opens its detail fragment.
 */
package com.norsazo.cooper.colour;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.ColourPicking;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.views.PaintColourView;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import javax.inject.Inject;

public class ColourFromPhotoFragment extends BaseFragment implements View.OnTouchListener {

    /**
     * Half-size, in photo pixels, of the square sampled around the touch point: with 10 the source
     * rect spans 20x20 pixels, which is then drawn enlarged inside the lens.
     */
    public static final int PHOTO_AREA_TO_ENLARGE = 10;

    /**
     * The touch point is saved as a fraction of the bitmap's width and height, so it can be mapped
     * back onto a reloaded bitmap of a different pixel size.
     */
    private static final String SAVED_STATE_RELATIVE_TOUCH_X_POSITION = "Relative Touch X Position";
    private static final String SAVED_STATE_RELATIVE_TOUCH_Y_POSITION = "Relative Touch Y Position";

    private ProgressBar loadingIndicator;
    private ImageView selectablePhoto;
    private ImageView lens;
    private List<PaintColourView> paintColourViews;
    /**
     * Kept in a field so the target stays reachable for the whole load, because Picasso holds
     * targets weakly.
     */
    private Target photoTarget = new Target() {

        @Override
        public void onBitmapFailed(Exception exception, Drawable drawable) {

        }

        // The touch listener is only attached here, after displayPhoto is set, so the checkState
        // in onTouch holds for every touch.
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            displayPhoto = bitmap;

            selectablePhoto.setImageBitmap(displayPhoto);
            selectablePhoto.setOnTouchListener(ColourFromPhotoFragment.this);

            // NaN means no point was restored. Otherwise the fraction is scaled back to pixels:
            // 0.5 on a 300-wide bitmap gives 150.
            if (!Float.isNaN(relativeTouchX) && !Float.isNaN(relativeTouchY)) {

                // The clamp keeps getPixel in range. A point saved at x=299 of 300 is 0.99667; on
                // a reloaded 100-wide bitmap round(99.667) gives 100, which is clamped to 99.
                int initialTouchX = Math.min(Math.round(relativeTouchX * displayPhoto.getWidth()), displayPhoto.getWidth() - 1);
                int initialTouchY = Math.min(Math.round(relativeTouchY * displayPhoto.getHeight()), displayPhoto.getHeight() - 1);

                drawLoupe(initialTouchX, initialTouchY);
            }

            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_colour_from_photo);
    }

    /**
     * photoUri comes from the arguments; displayPhoto stays null until the load finishes, and the
     * NaN touch fractions mean no point has been picked yet.
     */
    private Uri photoUri = null;
    private Bitmap displayPhoto = null;
    private float relativeTouchX = Float.NaN;
    private float relativeTouchY = Float.NaN;
    private Bitmap loupe;
    /**
     * Null until the first drawLoupe. The entry at index i is the colour shown on paintColourViews
     * at index i.
     */
    private List<Colour> closestMatches;

    @Inject
    ColourDataRepository colourRepository;

    @Inject
    SavedItemsRepository savedItemsRepo;

    @Inject
    DataLocalization dataLocalization;

    /**
     * Stores the URI under the same key that onCreate reads, so the caller must set this bundle as
     * the fragment's arguments.
     */
    public static Bundle createArgsBundle(Uri photoUri) {

        Bundle b = new Bundle();
        b.putParcelable("com.norsazo.cooper.PHOTO_URI", photoUri);
        return b;
    }

    public ColourFromPhotoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments photoUri stays null and that null is passed to Picasso.
        if (args != null) {
            photoUri = args.getParcelable("com.norsazo.cooper.PHOTO_URI");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_colour_from_photo, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
        selectablePhoto = (ImageView) view.findViewById(R.id.photo);
        lens = (ImageView) view.findViewById(R.id.lens);

        // Every child of this group is cast to PaintColourView, so the layout must hold only
        // chips. Their count is how many matches drawLoupe requests.
        ViewGroup buttonViewGroup = (ViewGroup) view.findViewById(R.id.colour_menu_buttons);
        paintColourViews = Lists.newArrayList();

        for (int i = 0; i < buttonViewGroup.getChildCount(); i++) {

            PaintColourView paintColourView = (PaintColourView) buttonViewGroup.getChildAt(i);

            paintColourViews.add(paintColourView);
            paintColourView.setSize(PaintColourView.ChipSize.SMALL);

            paintColourView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Taps before any point has been sampled are ignored.
                    if (closestMatches == null) {
                        return;
                    }

                    // The chip's position in the list selects the match at that index, because
                    // drawLoupe fills the chips in the same order.
                    int index = paintColourViews.indexOf(v);
                    Colour chosenColour = closestMatches.get(index);

                    savedItemsRepo.saveRecentColour(chosenColour);

                    if (ColourPicking.shouldProvideColourResult(ColourFromPhotoFragment.this)) {

                        ColourPicking.onFragmentFinishedWithColourId(ColourFromPhotoFragment.this, chosenColour.getId());

                    } else {

                        ColourDetailFragment colourDetailFragment = ColourDetailFragment.newInstance(chosenColour.getId());
                        listener.transitionToFragment(colourDetailFragment);
                    }
                }
            });
        }

        // Decoded once. Its pixel size sets the size of every lens bitmap built in
        // updateLensContent.
        loupe = BitmapFactory.decodeResource(getResources(), R.drawable.large_picker_lens);

        // Both keys must be present; onSaveInstanceState writes both or neither.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(SAVED_STATE_RELATIVE_TOUCH_X_POSITION)
                && savedInstanceState.containsKey(SAVED_STATE_RELATIVE_TOUCH_Y_POSITION)) {

            relativeTouchX = savedInstanceState.getFloat(SAVED_STATE_RELATIVE_TOUCH_X_POSITION);
            relativeTouchY = savedInstanceState.getFloat(SAVED_STATE_RELATIVE_TOUCH_Y_POSITION);
        }

        // resize needs the ImageView's measured size, which is zero before layout. The listener
        // removes itself first, so the photo loads once per view creation.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // centerInside with resize scales the photo to fit inside the view's bounds,
                // keeping its aspect ratio.
                Picasso.get()
                       .load(photoUri)
                       .resize(selectablePhoto.getWidth(), selectablePhoto.getHeight())
                       .centerInside()
                       .into(photoTarget);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (!Float.isNaN(relativeTouchX) && !Float.isNaN(relativeTouchY)) {
            outState.putFloat(SAVED_STATE_RELATIVE_TOUCH_X_POSITION, relativeTouchX);
            outState.putFloat(SAVED_STATE_RELATIVE_TOUCH_Y_POSITION, relativeTouchY);
        }
    }

    /**
     * Treats the bitmap as centred inside the view. A 400-wide view holding a 300-wide bitmap
     * gives an offset of 50.
     */
    private int getPhotoOffsetX() {

        Preconditions.checkState(displayPhoto != null, "Photo must be set");

        return (selectablePhoto.getWidth() - displayPhoto.getWidth()) / 2;
    }

    private int getPhotoOffsetY() {

        Preconditions.checkState(displayPhoto != null, "Photo must be set");

        return (selectablePhoto.getHeight() - displayPhoto.getHeight()) / 2;
    }

    /**
     * Scales sourceBitmapBounds onto an outputSize square clipped to a circle. The disc is filled
     * black before the photo is drawn, and the corners outside it stay transparent.
     */
    private Bitmap getCircleClippedBitmap(Bitmap sourceBitmap, Rect sourceBitmapBounds, int outputSize) {

        Bitmap clippedBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(clippedBitmap);
        Path bitmapClipPath = new Path();

        // The centre sits at (outputSize-1)/2; for 64 that is 31.5, with a radius of 32.
        float centerX = ((float) outputSize - 1) / 2f;
        float centerY = ((float) outputSize - 1) / 2f;
        float outputCircleRadius = (float) outputSize / 2f;

        bitmapClipPath.addCircle(centerX, centerY, outputCircleRadius, Path.Direction.CCW);
        canvas.clipPath(bitmapClipPath);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(sourceBitmap, sourceBitmapBounds, new Rect(0, 0, outputSize, outputSize), null);

        return clippedBitmap;
    }

    /**
     * Layers a solid disc of the sampled colour, then the enlarged circle of photo, then the loupe
     * frame on top. The frame is drawn last, so its edges cover the layers beneath.
     */
    private void updateLensContent(int centerX, int centerY, int colourAtPoint) {

        int lensContentWidth = loupe.getWidth();
        int lensContentHeight = loupe.getHeight();

        // The positions below are multiplied by these scales. A 166x196 loupe gives scales of 2:
        // the colour disc is centred at (83,78) with radius 76, and the 128-pixel photo circle is
        // drawn at (20,16).
        float widthScale = (float) lensContentWidth / 83f;
        float heightScale = (float) lensContentHeight / 98f;

        Bitmap lensBitmap = Bitmap.createBitmap(lensContentWidth, lensContentHeight, Bitmap.Config.ARGB_8888);
        Canvas lensBitmapCanvas = new Canvas(lensBitmap);
        Paint paint = new Paint();

        paint.setDither(true);
        paint.setColor(colourAtPoint);

        lensBitmapCanvas.drawCircle(41.5f * widthScale, 39 * heightScale, 38 * heightScale, paint);

        Rect photoCaptureBounds = new Rect(centerX - PHOTO_AREA_TO_ENLARGE, centerY - PHOTO_AREA_TO_ENLARGE,
                centerX + PHOTO_AREA_TO_ENLARGE, centerY + PHOTO_AREA_TO_ENLARGE);

        Bitmap enlargedPhoto = getCircleClippedBitmap(displayPhoto, photoCaptureBounds, Math.round(64.0f * heightScale));

        lensBitmapCanvas.drawBitmap(enlargedPhoto, Math.round(10.0f * widthScale), Math.round(8.0f * heightScale), null);
        // The enlarged copy is temporary and is recycled as soon as it has been drawn into
        // lensBitmap.
        enlargedPhoto.recycle();

        lensBitmapCanvas.drawBitmap(loupe, 0, 0, null);
        lens.setImageBitmap(lensBitmap);
    }

    /**
     * Centres the lens horizontally on the point and puts its bottom edge 6 pixels below it. Right
     * and bottom margins are set so that all margins plus the lens size equal the container.
     * Example: point (200,300), lens 100x120, container 400x600 gives left 150, top 186, right
     * 150, bottom 294.
     */
    private void setLensPosition(int offsetX, int offsetY) {

        RelativeLayout.LayoutParams lensLayout = (RelativeLayout.LayoutParams) lens.getLayoutParams();

        ViewGroup lensContainer = (ViewGroup) getView().findViewById(R.id.lens_container);

        final int containerWidthPx = lensContainer.getWidth();
        final int containerHeightPx = lensContainer.getHeight();
        final int lensWidthPx = lensLayout.width;
        final int lensHeightPx = lensLayout.height;

        lensLayout.leftMargin = offsetX - (lensWidthPx / 2);

        lensLayout.topMargin = offsetY - lensHeightPx + 6;

        lensLayout.rightMargin = containerWidthPx - (lensLayout.leftMargin + lensWidthPx);
        lensLayout.bottomMargin = containerHeightPx - (lensLayout.topMargin + lensHeightPx);

        lens.setLayoutParams(lensLayout);
        lens.setVisibility(View.VISIBLE);
    }

    /**
     * pointX and pointY must lie inside the bitmap. The relative position is stored last, for
     * onSaveInstanceState and for the redraw after a reload.
     */
    private void drawLoupe(int pointX, int pointY) {

        Preconditions.checkState(displayPhoto != null, "Photo must be set");

        int colourAtPoint = displayPhoto.getPixel(pointX, pointY);

        updateLensContent(pointX, pointY, colourAtPoint);
        setLensPosition(getPhotoOffsetX() + pointX, getPhotoOffsetY() + pointY);

        int red = Color.red(colourAtPoint);
        int green = Color.green(colourAtPoint);
        int blue = Color.blue(colourAtPoint);

        // One match is requested per chip, and the loop reads them by chip index.
        closestMatches = colourRepository.getClosestColoursForRGB(red, green, blue, paintColourViews.size());

        for (int i = 0; i < paintColourViews.size(); i++) {

            paintColourViews.get(i).setColour(dataLocalization, closestMatches.get(i));
        }

        // For example, x=150 on a 300-wide bitmap is stored as 0.5.
        relativeTouchX = ((float) pointX) / displayPhoto.getWidth();
        relativeTouchY = ((float) pointY) / displayPhoto.getHeight();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        Preconditions.checkState(displayPhoto != null, "Photo must be set");

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:

                // The sampled pixel is 25 view pixels above the point of contact.
                int yOffsetFromPoint = 25;

                // Converts view coordinates to bitmap coordinates by removing the centring offset.
                // A touch at (120,200) with offsets (50,20) gives x=70 and y=155.
                int x = Math.round(event.getX() - getPhotoOffsetX());
                int y = Math.round(event.getY() - getPhotoOffsetY() - yOffsetFromPoint);

                // Touches outside the bitmap change nothing, but the event is still consumed so
                // that later move events arrive.
                if ((x >= 0) && (x < displayPhoto.getWidth()) && (y >= 0) && (y < displayPhoto.getHeight())) {
                    drawLoupe(x, y);
                }

                return true;

            // Other actions, such as lift or cancel, are not consumed and leave the loupe where it
            // is.
            default:
                return false;

        }
    }

    @Override
    public String getAnalyticsName() {

        return "ColourFromPhoto";
    }
}

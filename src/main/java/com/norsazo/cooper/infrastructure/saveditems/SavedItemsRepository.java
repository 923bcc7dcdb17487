/*
 * Keeps the user's saved colours, colour schemes, colour selections, products and visualizations,
 * plus a capped list of recently used colours, as SavedItem rows in SavedItemsDB. Visualization
 * images and photo data are stored as files through FileSystemAccess. Saving, checking and
 * removing a single Saveable go through itemFromSaveable, and listings turn rows back into objects
 * with saveableFromItem, so the two switches must stay in step for every item type. Recent colour
 * rows share the table but are kept apart: the saved-item listings drop them and
 * getRecentColoursSortedByDate reads only them. Visualization objects are inner instances, so they
 * read and delete their files through this repository's file access and load helpers.
 */
package com.norsazo.cooper.infrastructure.saveditems;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.norsazo.base.FileSystemAccess;
import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.colour.ColourScheme;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsDB.SavedItem;
import com.norsazo.cooper.visualizer.DecorationColour;
import com.norsazo.product.ProductRepository;
import com.norsazo.saveditems.Saveable;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

import static com.norsazo.cooper.infrastructure.saveditems.SavedItemsDB.ItemType.RECENT_COLOUR;
import static com.norsazo.cooper.infrastructure.saveditems.SavedItemsDB.ItemType.SAVED_COLOUR;
import static com.norsazo.cooper.infrastructure.saveditems.SavedItemsDB.ItemType.SAVED_COLOUR_SCHEME;
import static com.norsazo.cooper.infrastructure.saveditems.SavedItemsDB.ItemType.SAVED_COLOUR_SELECTION;
import static com.norsazo.cooper.infrastructure.saveditems.SavedItemsDB.ItemType.SAVED_PRODUCT;
import static com.norsazo.cooper.infrastructure.saveditems.SavedItemsDB.ItemType.SAVED_VISUALIZATION;

@Singleton
public class SavedItemsRepository {

    /**
     * Collaborators are set once by injection and no other instance state is kept, so all saved
     * data lives in the database and the files.
     */
    private final FileSystemAccess fileAccess;
    private final SavedItemsDB database;
    private final ColourDataRepository colourRepository;
    private final ProductRepository productRepository;
    /**
     * Cap on the number of recent colour rows, enforced by saveRecentColour.
     */
    private final static int MAX_RECENT_ITEMS = 20;

    @Inject
    public SavedItemsRepository(FileSystemAccess fileAccess, SavedItemsDB database, ColourDataRepository colourRepository, ProductRepository productRepository) {
        this.fileAccess = fileAccess;
        this.database = database;
        this.colourRepository = colourRepository;
        this.productRepository = productRepository;
    }

    /**
     * Deletes each non-recent row that isSavedItemValid rejects. Recent colour rows are dropped by
     * the helper before the check, so they are never deleted here.
     */
    public void deleteInvalidSavedItems() {
        for (SavedItem item : getAllSavedItemsFluentIterableSortedByDate().filter(new Predicate<SavedItem>() {
            @Override
            public boolean apply(SavedItem item) {
                return !isSavedItemValid(item);
            }
        })) {
            database.deleteItem(item);
        }
    }

    /**
     * The database count is clamped to the int range, so a count above Integer.MAX_VALUE comes
     * back as Integer.MAX_VALUE rather than wrapping to a negative number.
     */
    public int getSavedItemsCount() {
        return Ints.saturatedCast(database.getSavedItemsCount());
    }

    /**
     * Lazy view over the rows in the order allItemsByDate returns them, minus RECENT_COLOUR rows.
     * Both the listing and the invalid-item cleanup share this one filter.
     */
    private FluentIterable<SavedItem> getAllSavedItemsFluentIterableSortedByDate() {
        return FluentIterable.from(database.allItemsByDate()).filter(new Predicate<SavedItem>() {
            @Override
            public boolean apply(SavedItem item) {
                return item.itemType != RECENT_COLOUR;
            }
        });
    }

    /**
     * Each row is converted with saveableFromItem and any null result, such as a scheme that
     * getSchemeWithIds no longer finds, is dropped, so the list can be shorter than the row count.
     */
    public List<Saveable> getAllSavedItemsSortedByDate() {

        return getAllSavedItemsFluentIterableSortedByDate()
                .transform(new Function<SavedItem, Saveable>() {
                    @Override
                    public Saveable apply(SavedItem item) {
                        return saveableFromItem(item);
                    }
                })
                .filter(Predicates.notNull()).toList();
    }

    /**
     * Filters the full converted list by runtime class, so asking for Visualization.class still
     * converts every saved row first and then keeps only visualizations, in the same order.
     */
    public <T extends Saveable> List<T> getSavedItemsSortedByDate(Class<T> classType) {

        return FluentIterable.from(getAllSavedItemsSortedByDate()).filter(classType).toList();
    }

    /**
     * The query row is rebuilt from s, so the result depends on the type and ids that
     * itemFromSaveable writes. A Saveable type it does not handle throws AssertionError.
     */
    public boolean isItemSaved(Saveable s) {
        return database.containsItem(itemFromSaveable(s));
    }

    /**
     * A Saveable type not handled by itemFromSaveable throws AssertionError before the database is
     * touched.
     */
    public void saveItem(Saveable s) {
        database.insertItem(itemFromSaveable(s));
    }

    /**
     * Visualization files are deleted first, then the row that names them is deleted using a
     * SavedItem rebuilt from s.
     */
    public void removeItem(Saveable s) {
        if (s instanceof Visualization) {
            ((Visualization) s).deleteFiles();
        }
        database.deleteItem(itemFromSaveable(s));
    }

    /**
     * Visualization files are deleted from the saved listing before deleteAllItems clears the
     * rows, because the file names exist only in those rows.
     */
    public void removeAllItems() {
        for (Visualization visualization : getSavedItemsSortedByDate(Visualization.class)) {
            visualization.deleteFiles();
        }
        database.deleteAllItems();
    }

    /**
     * Decides per type whether a row still maps onto current data. Colour ids must pass
     * hasColoursWithIds, products must also have a known product code, and schemes must be found
     * by their full id list. Any other type counts as invalid.
     */
    private boolean isSavedItemValid(SavedItem si) {
        switch (si.itemType) {
            case SAVED_VISUALIZATION:
                // Negative colour ids are ignored when checking the visualization's colours.
                final ImmutableList<Integer> accessibleColourIds = FluentIterable.from(si.colourIds).filter(new Predicate<Integer>() {
                    @Override
                    public boolean apply(Integer id) {
                        return id >= 0;
                    }
                }).toList();
                // With colourIds [12, -1, 40], only [12, 40] reach this check.
                return colourRepository.hasColoursWithIds(accessibleColourIds);

            case SAVED_COLOUR:
            case RECENT_COLOUR:
            case SAVED_COLOUR_SELECTION:
                return colourRepository.hasColoursWithIds(si.colourIds);
            case SAVED_PRODUCT:
                // Both the product code and the colour ids must check out. A product saved with
                // Colour.NONE has an empty id list here.
                return productRepository.containsProductWithCode(si.productCode) && colourRepository.hasColoursWithIds(si.colourIds);
            case SAVED_COLOUR_SCHEME:
                // A scheme is valid only if the whole id list resolves to a scheme, not merely if
                // each colour exists.
                return colourRepository.getSchemeWithIds(si.colourIds) != null;
            default:
                return false;
        }
    }

    /**
     * Inverse of itemFromSaveable: the item type picks which object is rebuilt from the stored
     * ids, filenames, flags and volume.
     */
    private Saveable saveableFromItem(SavedItem si) {
        switch (si.itemType) {
            case SAVED_COLOUR:
            case RECENT_COLOUR:
                // Colour rows are written with exactly one id, either by itemFromSaveable or by
                // makeRecentColourItem, so only index 0 is read.
                return colourRepository.getColourWithId(si.colourIds.get(0));
            case SAVED_COLOUR_SCHEME:
                return colourRepository.getSchemeWithIds(si.colourIds);
            case SAVED_COLOUR_SELECTION:
                // The stored id list becomes the selection in its stored order.
                return new ColourSelection(si.colourIds);
            case SAVED_VISUALIZATION:
                // The three per-colour lists are recombined into DecorationColour entries. They
                // were written index by index from the same decorationColours list in
                // itemFromSaveable.
                return new Visualization(si.visFullsizeFilename,
                        si.visThumbFilename,
                        si.visPhotoDataFilename,
                        DecorationColour.listFrom(si.colourIds, si.darkModeStates, si.usedForDecorationStates));
            case SAVED_PRODUCT:
                ProductWithColour p = new ProductWithColour(si.productCode);
                // A product saved with Colour.NONE stored no id, so an empty list leaves p.colour
                // at its Colour.NONE default and the round trip matches.
                if (si.colourIds.size() > 0) {
                    p.colour = colourRepository.getColourWithId(si.colourIds.get(0));
                }
                p.volume = si.volume;
                return p;
            default:
                // Thrown for a row type that has no branch here. Because listings convert every
                // row, the error surfaces from getAllSavedItemsSortedByDate.
                throw new AssertionError("Unhandled saved item type " + si.itemType);
        }
    }

    /**
     * Builds the row used for inserts, lookups and deletes, and the instanceof chain picks its
     * type. A plain Colour always becomes SAVED_COLOUR, never RECENT_COLOUR. A product stores its
     * code, volume and an optional colour id. A visualization stores its filenames plus three
     * per-colour lists.
     */
    private SavedItem itemFromSaveable(Saveable saveable) {
        SavedItem si;
        if (saveable instanceof Colour) {
            Colour colour = (Colour) saveable;
            si = new SavedItem(SAVED_COLOUR);
            si.colourIds.add(colour.getId());
        } else if (saveable instanceof ColourScheme) {
            ColourScheme colourScheme = (ColourScheme) saveable;
            si = new SavedItem(SAVED_COLOUR_SCHEME);
            si.colourIds.addAll(colourScheme.getCoordinatingColourIdsByRow());
        } else if (saveable instanceof ColourSelection) {
            ColourSelection cs = (ColourSelection) saveable;
            si = new SavedItem(SAVED_COLOUR_SELECTION);
            si.colourIds.addAll(cs.colourSelection);
        } else if (saveable instanceof ProductWithColour) {
            ProductWithColour p = (ProductWithColour) saveable;
            si = new SavedItem(SAVED_PRODUCT);
            si.productCode = p.productCode;
            // Colour.NONE is compared by reference and stored as no id at all, which
            // saveableFromItem reads back as NONE.
            if (p.colour != Colour.NONE) {
                si.colourIds.add(p.colour.getId());
            }
            si.volume = p.volume;
        } else if (saveable instanceof Visualization) {
            Visualization vis = (Visualization) saveable;
            si = new SavedItem(SAVED_VISUALIZATION);
            si.visFullsizeFilename = vis.fullsizeFilename;
            si.visThumbFilename = vis.thumbnailFilename;
            si.visPhotoDataFilename = vis.photoDataFilename;
            // These three lists are filled from the same decorationColours list in the same order,
            // so index i in each one describes the same colour.
            si.colourIds.addAll(vis.getColourIds());
            si.darkModeStates.addAll(vis.getDarkModeStates());
            si.usedForDecorationStates.addAll(vis.getUsedForDecorationStates());
        } else {
            throw new AssertionError("Unhandled Saveable " + saveable);
        }
        return si;
    }

    /**
     * Builds a RECENT_COLOUR row, which is separate in type from the SAVED_COLOUR row that
     * itemFromSaveable builds for the same colour. A colour can therefore be recent without being
     * saved.
     */
    private SavedItem makeRecentColourItem(Colour colour) {
        SavedItem si = new SavedItem(RECENT_COLOUR);
        si.colourIds.add(colour.getId());
        return si;
    }

    /**
     * Resolves the id through the colour repository and delegates. If the lookup yields
     * Colour.NONE, nothing is stored.
     */
    public void saveRecentColour(int colourId) {
        Colour recentColour = colourRepository.getColourWithId(colourId);
        saveRecentColour(recentColour);
    }

    /**
     * Re-inserts the colour as the latest recent entry. The order of steps matters: delete the old
     * copy, trim to the cap, then insert.
     */
    public void saveRecentColour(Colour recentColour) {
        if (recentColour == Colour.NONE)
            return;

        final SavedItem recentSI = makeRecentColourItem(recentColour);
        // If item already saved, remove it so it can be inserted by timestamp ordering
        if (database.containsItem(recentSI)) {
            database.deleteItem(recentSI);
        }

        // If recent colours at max, remove oldest
        List<Colour> recentList = getRecentColoursSortedByDate();
        // The list is newest first, so the last entry is the oldest. The check runs after the
        // duplicate is removed, so re-adding an existing colour at 20 does not evict another. The
        // check is for exactly 20, so the cap holds only if the count never exceeds it.
        if (recentList.size() == MAX_RECENT_ITEMS) {
            // Example: with 20 recent colours and a new colour, this entry is deleted and the
            // insert below brings the count back to 20.
            Colour colourToDelete = recentList.get(recentList.size() - 1);
            database.deleteItem(makeRecentColourItem(colourToDelete));
        }
        // Insert recent record
        database.insertItem(recentSI);
    }

    /**
     * Reads only RECENT_COLOUR rows, in the order allItemsByDate returns them, and casts each
     * converted row to Colour. Unlike the saved listing, this path has no null filter.
     */
    public List<Colour> getRecentColoursSortedByDate() {
        return FluentIterable.from(database.allItemsByDate())
                .filter(new Predicate<SavedItem>() {
                    @Override
                    public boolean apply(SavedItem item) {
                        return item.itemType == RECENT_COLOUR;
                    }
                })
                .transform(new Function<SavedItem, Colour>() {
                    @Override
                    public Colour apply(SavedItem item) {
                        return (Colour) saveableFromItem(item);
                    }
                })
                .toList();
    }

    /**
     * Writes the full size JPEG and then a thumbnail, then optional photo data, and inserts the
     * Visualization row only after both images were written.
     */
    public void saveNewVisualization(Bitmap bitmap, ByteString photoData, List<DecorationColour> decorationColours) {
        // Save full size image copy.
        final String fullsizeImageFilename = generateUniqueFilename(".jpg");
        // Both names are generated before any write, so the cleanup in the catch block can name
        // both files whichever write failed.
        final String thumbnailImageFilename = generateUniqueFilename(".jpg");

        try {
            saveBitmap(bitmap, fullsizeImageFilename);

            // Create & save thumbnail copy.
            Bitmap thumbnailBitmap = createVisualizationThumbnailFromSnapshot(bitmap);
            try {
                saveBitmap(thumbnailBitmap, thumbnailImageFilename);
            } finally {
                // The thumbnail is a separate bitmap owned here and is recycled after the write
                // attempt. The caller's full size bitmap is left alone.
                thumbnailBitmap.recycle();
            }
        } catch (IllegalStateException e) {
            // An image could not be written, so no visualization row is saved.
            fileAccess.deleteFile(fullsizeImageFilename);
            fileAccess.deleteFile(thumbnailImageFilename);
            return;
        }

        // If there is photo data for this visualization, save it.
        String bitmapDataFilename;
        if (photoData != null) {
            bitmapDataFilename = generateUniqueFilename(".dat");
            // A failed photo data write does not stop the save. The visualization is stored with a
            // null photo data filename, so hasPhotoData reports false.
            if (!savePhotoData(photoData, bitmapDataFilename)) {
                bitmapDataFilename = null;
            }
        } else {
            bitmapDataFilename = null;
        }

        saveItem(new Visualization(fullsizeImageFilename,
                thumbnailImageFilename,
                bitmapDataFilename,
                decorationColours));
    }

    /**
     * Adds a leading dot when it is missing, so "jpg" and ".jpg" both give names of the form VIS_
     * followed by a random UUID and .jpg. The random UUID keeps each new name distinct from
     * earlier files.
     */
    private static String generateUniqueFilename(String suffix) {
        if (!suffix.startsWith(".")) {
            suffix = "." + suffix;
        }
        return "VIS_" + UUID.randomUUID() + suffix;
    }

    private static ImmutableList<Integer> colourIdsFromColours(List<Colour> colours) {
        return FluentIterable.from(colours).transform(new Function<Colour, Integer>() {
            @Override
            public Integer apply(Colour c) {
                return c.getId();
            }
        }).toList();
    }

    /**
     * Scales so the longer side equals MAX_THUMBNAIL_DIMENSION and the other side keeps the aspect
     * ratio. Example: 2000x1000 gives ratio 0.25 and a 500x250 thumbnail. 1000x3000 gives width
     * round(166.7) = 167, so 167x500. A square 800x800 takes the else branch and becomes 500x500.
     * Smaller images are scaled up the same way, so 200x100 becomes 500x250.
     */
    private static Bitmap createVisualizationThumbnailFromSnapshot(Bitmap fullsizeBitmap) {
        int originalWidth = fullsizeBitmap.getWidth();
        int originalHeight = fullsizeBitmap.getHeight();

        int thumbWidth = Visualization.MAX_THUMBNAIL_DIMENSION;
        int thumbHeight = Visualization.MAX_THUMBNAIL_DIMENSION;

        if (originalWidth > originalHeight) {
            float ratio = (float) Visualization.MAX_THUMBNAIL_DIMENSION / originalWidth;
            thumbHeight = Math.round(ratio * originalHeight);
        } else {
            float ratio = (float) Visualization.MAX_THUMBNAIL_DIMENSION / originalHeight;
            thumbWidth = Math.round(ratio * originalWidth);
        }
        // The false argument turns off filtering during scaling.
        return Bitmap.createScaledBitmap(fullsizeBitmap, thumbWidth, thumbHeight, false);
    }

    /**
     * Writes the bitmap as JPEG at quality 90. Any failure, including a false return from
     * compress, is logged and rethrown as IllegalStateException, which saveNewVisualization
     * catches. The null check runs before the try, so a null bitmap raises NullPointerException
     * instead.
     */
    private void saveBitmap(Bitmap bitmap, String filename) {
        Preconditions.checkNotNull(bitmap, "Bitmap should not be null when saving");
        try {
            OutputStream os = fileAccess.openFileOutput(filename);
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                    throw new IOException("Bitmap compression failed");
                }
            } finally {
                // Passing true swallows an IOException from close, so a failure on close alone
                // does not fail the save.
                Closeables.close(os, true);
            }
        } catch (Exception e) {
            Log.e(getTag(), "Unable to save bitmap to internal storage.", e);
            throw new IllegalStateException("Unable to save bitmap " + filename, e);
        }
    }

    /**
     * Returns null when the file cannot be opened or read. BitmapFactory.decodeStream also returns
     * null for data it cannot decode, so callers get null in either case.
     */
    private Bitmap loadBitmap(String filename) {
        Bitmap ret = null;
        try {
            InputStream is = fileAccess.openFileInput(filename);
            try {
                ret = BitmapFactory.decodeStream(is);
            } finally {
                Closeables.closeQuietly(is);
            }
        } catch (Exception e) {
            Log.e(getTag(), "Unable to load bitmap from internal storage.", e);
        }
        return ret;
    }

    /**
     * Returns false only when an IOException reaches the catch, after logging it, so the caller
     * can save the visualization without photo data. A failure on close is swallowed and still
     * returns true.
     */
    private boolean savePhotoData(ByteString photoData, String filename) {
        Preconditions.checkNotNull(photoData, "PhotoData should not be null when saving");
        try {
            OutputStream os = fileAccess.openFileOutput(filename);
            try {
                photoData.write(os);
            } finally {
                Closeables.close(os, true);
            }
            return true;
        } catch (IOException e) {
            Log.e(getTag(), "Unable to save photo data to internal storage", e);
            return false;
        }
    }

    /**
     * Reads the whole file into one ByteString. Any failure while opening or reading is logged and
     * yields null.
     */
    private ByteString loadPhotoData(String filename) {
        ByteString ret = null;
        try {
            BufferedSource source = Okio.buffer(Okio.source(fileAccess.openFileInput(filename)));
            try {
                ret = source.readByteString();
            } finally {
                Closeables.close(source, true);
            }
        } catch (Exception e) {
            Log.e(getTag(), "Unable to load photo data from internal storage.", e);
        }
        return ret;
    }

    /**
     * Compares the file with each saved visualization's full size and thumbnail files, but not its
     * photo data file. It returns the first match in listing order, or null if none matches. Each
     * call converts the whole saved list.
     */
    public Visualization getVisualizationWithFile(File file) {
        List<Visualization> visualizations = getSavedItemsSortedByDate(Visualization.class);
        for (Visualization vis : visualizations) {
            if (vis.getFullsizeImageFile().equals(file) || vis.getThumbnailImageFile().equals(file)) {
                return vis;
            }
        }
        return null;
    }

    /**
     * Lets the caller veto a save and learn which way a toggle went.
     */
    public interface SaveCallback {
        boolean shouldSave(Saveable s);

        void saved();

        void removed();
    }

    /**
     * A saved item is removed without asking the callback. An unsaved item is saved only if
     * shouldSave returns true; when it returns false, no callback method runs.
     */
    public void toggleSaveable(Saveable s, SaveCallback saveCallback) {
        if (isItemSaved(s)) {
            removeItem(s);
            saveCallback.removed();
        } else if (saveCallback.shouldSave(s)) {
            saveItem(s);
            saveCallback.saved();
        }
    }

    /**
     * Log tag used for every message this repository writes, and subclasses can override it.
     */
    protected String getTag() {
        return "SavedItemsRepository";
    }

    /**
     * Saved product with an optional colour and volume. The colour stays Colour.NONE and the
     * volume stays null when not set, and both survive the round trip through SavedItem.
     */
    public static class ProductWithColour implements Saveable {

        public Colour colour = Colour.NONE;
        public final String productCode;
        public Double volume = null;

        public ProductWithColour(String productCode) {
            this.productCode = productCode;
        }

        @Override
        public String toString() {
            // omitNullValues applies to the whole helper, so a null volume is left out of the
            // text.
            return MoreObjects.toStringHelper(this)
                    .add("productCode", productCode)
                    .omitNullValues()
                    .add("colour", colour)
                    .add("volume", volume)
                    .toString();
        }
    }

    /**
     * Wraps a list of colour ids as one saved selection. The constructor keeps the given list
     * reference as it is.
     */
    public static class ColourSelection implements Saveable {
        public final List<Integer> colourSelection;

        public ColourSelection(List<Integer> colourSelection) {
            this.colourSelection = colourSelection;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("colourSelection", colourSelection)
                    .toString();
        }
    }

    /**
     * Non-static inner class, so each instance reads and deletes its files through the enclosing
     * repository's fileAccess, loadBitmap and loadPhotoData.
     */
    public class Visualization implements Saveable {

        /**
         * Longest side, in pixels, of the thumbnails made by
         * createVisualizationThumbnailFromSnapshot.
         */
        public static final int MAX_THUMBNAIL_DIMENSION = 500;

        /**
         * photoDataFilename is null when no photo data was saved. saveNewVisualization always sets
         * both image names.
         */
        private final String fullsizeFilename, thumbnailFilename, photoDataFilename;
        private final List<DecorationColour> decorationColours;

        Visualization(String fullsizeFilename, String thumbnailFilename, String photoDataFilename, List<DecorationColour> decorationColours) {
            this.fullsizeFilename = fullsizeFilename;
            this.thumbnailFilename = thumbnailFilename;
            this.photoDataFilename = photoDataFilename;
            this.decorationColours = decorationColours;
        }

        public File getFullsizeImageFile() {
            return fileAccess.getFileStreamPath(fullsizeFilename);
        }

        public File getThumbnailImageFile() {
            return fileAccess.getFileStreamPath(thumbnailFilename);
        }

        public boolean hasPhotoData() {
            return photoDataFilename != null;
        }

        /**
         * Reads the file again on each call and returns null when there is no photo data file or
         * the read fails.
         */
        public ByteString getPhotoData() {
            return photoDataFilename == null ? null : loadPhotoData(photoDataFilename);
        }

        /**
         * Collects the colour ids of entries marked as used for decoration, in list order. These
         * ids feed getUniqueColourIds.
         */
        private List<Integer> getDecorationColourIds() {
            return FluentIterable.from(decorationColours)
                    .filter(new Predicate<DecorationColour>() {
                        @Override
                        public boolean apply(DecorationColour decorationColour) {
                            return decorationColour.isUsedForDecoration();
                        }
                    })
                    .transform(new Function<DecorationColour, Integer>() {
                        @Override
                        public Integer apply(DecorationColour decorationColour) {
                            return decorationColour.colourId;
                        }
                    }).toList();
        }

        /**
         * This getter and the two after it return lists of equal length that line up by index with
         * decorationColours. itemFromSaveable stores them that way and DecorationColour.listFrom
         * rebuilds the entries from them.
         */
        public List<Integer> getColourIds() {
            return FluentIterable.from(decorationColours)
                    .transform(new Function<DecorationColour, Integer>() {
                        @Override
                        public Integer apply(DecorationColour decorationColour) {
                            return decorationColour.colourId;
                        }
                    })
                    .toList();
        }

        public List<Boolean> getDarkModeStates() {
            return FluentIterable.from(decorationColours)
                    .transform(new Function<DecorationColour, Boolean>() {
                        @Override
                        public Boolean apply(DecorationColour decorationColour) {
                            return decorationColour.darkModeEnabled;
                        }
                    })
                    .toList();
        }

        public List<Boolean> getUsedForDecorationStates() {
            return FluentIterable.from(decorationColours)
                    .transform(new Function<DecorationColour, Boolean>() {
                        @Override
                        public Boolean apply(DecorationColour decorationColour) {
                            return decorationColour.isUsedForDecoration();
                        }
                    })
                    .toList();
        }

        /**
         * Keeps only colours used for decoration and drops repeats, keeping first-seen order
         * through LinkedHashSet. Example: used ids [5, 7, 5] give [5, 7]. A new ArrayList is
         * returned each time.
         */
        public List<Integer> getUniqueColourIds() {
            Set<Integer> uniqueColourIds = new LinkedHashSet<>(getDecorationColourIds());
            return Lists.newArrayList(uniqueColourIds);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("fullsizeFilename", fullsizeFilename)
                    .add("thumbnailFilename", thumbnailFilename)
                    .add("photoDataFilename", photoDataFilename)
                    .add("decorationColours", decorationColours)
                    .toString();
        }

        /**
         * Called by removeItem and removeAllItems before the rows go. The photo data file is
         * skipped when none was saved.
         */
        private void deleteFiles() {
            fileAccess.deleteFile(fullsizeFilename);
            fileAccess.deleteFile(thumbnailFilename);
            if (photoDataFilename != null) {
                fileAccess.deleteFile(photoDataFilename);
            }
        }

        /**
         * Decodes the full size image from storage on each call and returns null when loadBitmap
         * cannot read or decode it.
         */
        public Bitmap createVisualizationBitmap() {
            return loadBitmap(fullsizeFilename);
        }
    }
}

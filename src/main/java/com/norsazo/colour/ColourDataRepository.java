/*
 * Keeps the colour data in memory and loads it on first use: ensureLoaded reads three stored JSON
 * files, each on its own, falling back to empty data when a file is missing or unreadable. It also
 * builds lookup maps by id, lower-cased code and lower-cased name. The update methods parse the
 * new data first, write it to the same file, then swap it in under the repository's lock. Every
 * public query is synchronized and reaches ensureLoaded first, so the background load and a
 * screen's first query never read the files twice.
 */
package com.norsazo.colour;

import android.util.Log;

import com.norsazo.base.JsonFileAccess;
import com.norsazo.colour.collection.Collection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The colour data: colours, palettes, mood filters, colour schemes and collections. Read from the
 * stored data files (the bundled ones until an update has stored its own), replaced by the data
 * update.
 */
@Singleton
public class ColourDataRepository {
    private static final String TAG = ColourDataRepository.class.getSimpleName();

    static final String COLOURS_FILE = "colours.json";
    static final String SCHEMES_FILE = "colour_schemes.json";
    static final String COLLECTIONS_FILE = "collections.json";

    private final JsonFileAccess json;
    /**
     * Gson maps ColourFile, Palette and Colour by their field names, so renaming one of their
     * fields changes the file format that is read and written.
     */
    private final Gson gson = new Gson();

    /**
     * Null means the colours file has not been loaded yet; ensureLoaded checks this field,
     * schemesBySource and collections separately.
     */
    private ColourFile colourFile;
    /**
     * The three maps are rebuilt together with colourFile in setColours; when two colours share a
     * key, the later one in the data wins.
     */
    private Map<Integer, Colour> coloursById;
    private Map<String, Colour> coloursByCode;
    private Map<String, Colour> coloursByName;
    private Map<Integer, List<ColourScheme>> schemesBySource;
    private List<Collection> collections;

    @Inject
    public ColourDataRepository(JsonFileAccess json) {
        this.json = json;
    }

    /** The contents of the colours file. */
    private static class ColourFile {
        List<Colour> colours = Lists.newArrayList();
        List<Palette> palettes = Lists.newArrayList();
        List<String> moods = Lists.newArrayList();
    }

    /**
     * A palette lists colour ids, which are resolved through coloursById when needed.
     */
    private static class Palette {
        String id;
        List<Integer> colours = Lists.newArrayList();
    }

    /** Loads the stored colour data in the background, so that the screens find it ready. */
    public void startLoadingColourSchemes() {
        // A new thread is started on each call; because ensureLoaded is synchronized, a second
        // call or an early query waits and then finds the data already loaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ensureLoaded();
            }
        }, "colour-data").start();
    }

    private synchronized void ensureLoaded() {
        // A failed read still stores empty data, so the file is not read again until an update
        // replaces that data.
        if (colourFile == null) {
            ColourFile colours = new ColourFile();
            try (JsonReader reader = json.openJsonReader(COLOURS_FILE)) {
                colours = readColourFile(reader);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "No colour data", e);
            }
            setColours(colours);
        }
        if (schemesBySource == null) {
            Map<Integer, List<ColourScheme>> schemes = ImmutableMap.of();
            try (JsonReader reader = json.openJsonReader(SCHEMES_FILE)) {
                schemes = new ColourScheme.ColourSchemeParser().readColourSchemeMap(reader);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "No colour schemes", e);
            }
            schemesBySource = schemes;
        }
        if (collections == null) {
            List<Collection> stored = ImmutableList.of();
            try (JsonReader reader = json.openJsonReader(COLLECTIONS_FILE)) {
                stored = readCollections(reader);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "No collections", e);
            }
            collections = stored;
        }
    }

    private ColourFile readColourFile(JsonReader reader) {
        ColourFile file = gson.fromJson(reader, ColourFile.class);
        // A null result or a null list is rejected here, so that the getters can use the three
        // lists without null checks.
        if (file == null || file.colours == null || file.palettes == null || file.moods == null) {
            throw new JsonParseException("Colour data without colours, palettes or moods");
        }
        return file;
    }

    private List<Collection> readCollections(JsonReader reader) {
        List<Collection> read = gson.fromJson(reader, new TypeToken<List<Collection>>() { }.getType());
        if (read == null) {
            throw new JsonParseException("No collections");
        }
        return read;
    }

    /**
     * All maps are built before any field is assigned, and callers hold the lock, so queries never
     * see maps from two different versions of the data.
     */
    private void setColours(ColourFile file) {
        Map<Integer, Colour> byId = Maps.newHashMap();
        Map<String, Colour> byCode = Maps.newHashMap();
        Map<String, Colour> byName = Maps.newHashMap();
        for (Colour colour : file.colours) {
            byId.put(colour.getId(), colour);
            if (colour.getCode() != null) {
                // Locale.US keeps lower-casing independent of the device's locale, which would
                // otherwise change some letters, such as the Turkish dotted i.
                byCode.put(colour.getCode().toLowerCase(Locale.US), colour);
            }
            if (colour.getName() != null) {
                byName.put(colour.getName().toLowerCase(Locale.US), colour);
            }
        }
        coloursById = byId;
        coloursByCode = byCode;
        coloursByName = byName;
        colourFile = file;
    }

    /** Stores new colours, palettes and mood filters (the colours file format) and uses them. */
    public void updateColours(JsonReader reader) throws IOException {
        // The update is parsed before the file is opened for writing, so invalid input throws and
        // leaves both the stored file and the data in use unchanged.
        ColourFile file = readColourFile(reader);
        try (JsonWriter writer = json.openJsonWriter(COLOURS_FILE)) {
            gson.toJson(file, ColourFile.class, writer);
        }
        // Only the swap holds the lock, so queries are still answered while the file is being
        // written.
        synchronized (this) {
            setColours(file);
        }
    }

    /** Stores new colour schemes (ColourScheme.ColourSchemeParser's format) and uses them. */
    public void updateColourSchemes(JsonReader reader) throws IOException {
        ColourScheme.ColourSchemeParser parser = new ColourScheme.ColourSchemeParser();
        Map<Integer, List<ColourScheme>> schemes = parser.readColourSchemeMap(reader);
        try (JsonWriter writer = json.openJsonWriter(SCHEMES_FILE)) {
            parser.writeColourSchemes(writer, schemes);
        }
        synchronized (this) {
            schemesBySource = schemes;
        }
    }

    /** Stores new collections (an array of collections) and uses them. */
    public void updateCollections(JsonReader reader) throws IOException {
        List<Collection> read = readCollections(reader);
        try (JsonWriter writer = json.openJsonWriter(COLLECTIONS_FILE)) {
            gson.toJson(read, new TypeToken<List<Collection>>() { }.getType(), writer);
        }
        synchronized (this) {
            collections = read;
        }
    }

    public synchronized boolean isEmpty() {
        ensureLoaded();
        return colourFile.colours.isEmpty();
    }

    public synchronized List<Colour> getColours() {
        ensureLoaded();
        return Collections.unmodifiableList(colourFile.colours);
    }

    /** The colour with the id, or Colour.NONE. */
    public synchronized Colour getColourWithId(int id) {
        ensureLoaded();
        Colour colour = coloursById.get(id);
        return colour != null ? colour : Colour.NONE;
    }

    public synchronized Iterable<Colour> getColoursWithIds(List<Integer> ids) {
        List<Colour> colours = Lists.newArrayListWithCapacity(ids.size());
        for (int id : ids) {
            colours.add(getColourWithId(id));
        }
        return colours;
    }

    public synchronized boolean hasColoursWithIds(List<Integer> ids) {
        ensureLoaded();
        // An empty id list gives true.
        return coloursById.keySet().containsAll(ids);
    }

    /** The colour with the name (any case), or Colour.NONE. */
    public synchronized Colour getColourWithName(String name) {
        ensureLoaded();
        // The name must not be null, since it is lower-cased before the lookup.
        Colour colour = coloursByName.get(name.toLowerCase(Locale.US));
        return colour != null ? colour : Colour.NONE;
    }

    /** The colour with the code (any case), or Colour.NONE. */
    public synchronized Colour getColourWithCode(String code) {
        ensureLoaded();
        // Unlike the name lookup, a null code is accepted and gives Colour.NONE.
        Colour colour = code == null ? null : coloursByCode.get(code.toLowerCase(Locale.US));
        return colour != null ? colour : Colour.NONE;
    }

    /**
     * The count colours nearest to the RGB value, nearest first (by the "redmean" weighted RGB
     * distance); padded with Colour.NONE when there are fewer colours.
     */
    public synchronized List<Colour> getClosestColoursForRGB(final int red, final int green, final int blue, int count) {
        ensureLoaded();
        // The sort works on a copy, so the stored list keeps the data's order; Collections.sort is
        // stable, so colours at equal distance keep that order too.
        List<Colour> sorted = Lists.newArrayList(colourFile.colours);
        Collections.sort(sorted, new Comparator<Colour>() {
            @Override
            public int compare(Colour a, Colour b) {
                return Doubles.compare(distance(a, red, green, blue), distance(b, red, green, blue));
            }
        });
        // The count must not be negative. Example: with three colours and a count of 5, the result
        // is those three colours, nearest first, then two Colour.NONE.
        List<Colour> closest = Lists.newArrayList(sorted.subList(0, Math.min(count, sorted.size())));
        while (closest.size() < count) {
            closest.add(Colour.NONE);
        }
        return closest;
    }

    private static double distance(Colour colour, int red, int green, int blue) {
        double meanRed = (colour.getRed() + red) / 2.0;
        int dr = colour.getRed() - red;
        int dg = colour.getGreen() - green;
        int db = colour.getBlue() - blue;
        // This is a squared distance with no square root, which ranks colours in the same order.
        // Example: pure red against black gives meanRed 127.5 and dr 255, so (2 + 127.5/256) ×
        // 65025 ≈ 162435.5; pure green against black gives 4 × 65025 = 260100, so green
        // differences weigh more.
        return (2 + meanRed / 256) * dr * dr + 4 * dg * dg + (2 + (255 - meanRed) / 256) * db * db;
    }

    /** The schemes that go with the colour. */
    public synchronized List<ColourScheme> getSchemesForColourId(int colourId) {
        ensureLoaded();
        List<ColourScheme> schemes = schemesBySource.get(colourId);
        return schemes != null ? schemes : ImmutableList.<ColourScheme>of();
    }

    /** The scheme whose colours are the ids, row by row, or null. */
    public synchronized ColourScheme getSchemeWithIds(List<Integer> ids) {
        ensureLoaded();
        // This is a linear search over all schemes; the first scheme whose row ids are equal to
        // the given ids is returned, in the map's iteration order.
        for (List<ColourScheme> schemes : schemesBySource.values()) {
            for (ColourScheme scheme : schemes) {
                if (scheme.getCoordinatingColourIdsByRow().equals(ids)) {
                    return scheme;
                }
            }
        }
        return null;
    }

    /**
     * The ids of the palettes in the data: those of the preference order, in that order, or all of
     * them, in the data's order, when the preference order is empty.
     */
    public synchronized List<String> getPaletteIds(String[] preferenceOrder) {
        ensureLoaded();
        List<String> ids = Lists.newArrayList();
        for (Palette palette : colourFile.palettes) {
            ids.add(palette.id);
        }
        // Example: for palettes a, b and c and the preference order c, x, a, the result is c, a;
        // ids missing from the data, such as x, are dropped.
        if (preferenceOrder.length == 0) {
            return ids;
        }
        List<String> preferred = Lists.newArrayList();
        for (String id : preferenceOrder) {
            if (ids.contains(id)) {
                preferred.add(id);
            }
        }
        return preferred;
    }

    /** The ids of the palettes holding a colour of one of the availability groups. */
    public synchronized Set<String> getPaletteIdsContainingAvailabilityGroups(Set<String> availabilityGroups) {
        ensureLoaded();
        // The linked set keeps the palettes in the data's order, and the break stops checking a
        // palette at its first matching colour.
        Set<String> ids = Sets.newLinkedHashSet();
        for (Palette palette : colourFile.palettes) {
            for (int colourId : palette.colours) {
                Colour colour = coloursById.get(colourId);
                if (colour != null && availabilityGroups.contains(colour.getAvailability())) {
                    ids.add(palette.id);
                    break;
                }
            }
        }
        return ids;
    }

    /** The mood filters of the palettes ("" for the palette without a filter); never empty. */
    public synchronized List<String> getMoodFilterNames() {
        ensureLoaded();
        // An empty moods list gives a single "", so callers always have at least one entry to
        // show.
        return colourFile.moods.isEmpty() ? ImmutableList.of("") : Collections.unmodifiableList(colourFile.moods);
    }

    /** The top-level colour collections. */
    public synchronized List<Collection> getCollections() {
        ensureLoaded();
        // The stored list itself is returned, not a copy.
        return collections;
    }
}

/*
 * Looks up localized display text by key in string-array resources whose entries have the form
 * "key|value". Each array is parsed into a map on first use and cached by resource id. Every
 * lookup first compares the current configuration locale with the cached one and clears all maps
 * if it changed, so the next lookups re-read the arrays in the new language. The public methods
 * each choose an array and a fallback: the key itself, a generic title, or null.
 */
package com.norsazo.cooper.base;

import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.R;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
// This is stateful and must be singleton
public class DataLocalization {

	private static final String TAG = DataLocalization.class.getSimpleName();
	/**
	 * Parsed maps keyed by array resource id; they are valid only for cachedLocale.
	 */
	private final SparseArray<Map<String, String>> cachedKeyedStrings = new SparseArray<>();
	private final Resources resources;
	private Locale cachedLocale;

	@Inject
	public DataLocalization(Resources resources) {
		this.resources = resources;
	}

	private void checkCachedLanguage() {
		Locale locale = resources.getConfiguration().locale;
		if (!locale.equals(cachedLocale)) {
			cachedKeyedStrings.clear();
			cachedLocale = locale;
		}
	}

	/**
	 * Returns the key unchanged when no entry matches, e.g. a colour named "X" with no "X|..."
	 * entry yields "X".
	 */
	public String localizedValue(String key, int arrayResId) {
		String str = localizedValueOrNull(key, arrayResId);
		return str != null ? str : key;
	}

	private String localizedValueOrNull(String key, int arrayResId) {
		checkCachedLanguage();

		Map<String, String> values = cachedKeyedStrings.get(arrayResId);
		if (values == null) {
			values = getKeyedStrings(resources, arrayResId);
			cachedKeyedStrings.put(arrayResId, values);
		}

		return values.get(key);
	}

	/**
	 * A menu-specific entry wins: for "interior" the key "interior_menu" is tried first, then
	 * "interior", and finally the raw name is returned.
	 */
	public String getLocalizedCollectionNameForMenu(String name) {
		String nameForMenu = localizedValueOrNull(name + "_menu", R.array.keyvalue_collectionNames);
		return nameForMenu != null ? nameForMenu : localizedValue(name, R.array.keyvalue_collectionNames);
	}

	public String getLocalizedPaletteTitle(String name) {
		String paletteName = localizedValueOrNull(name, R.array.keyvalue_colourPalettes);
		return paletteName == null ? resources.getString(R.string.title_fragment_colour_palette) : paletteName;
	}

	public String getLocalizedColourName(Colour colour) {
		return localizedValue(colour.getName(), R.array.keyvalue_colourNames);
	}

	public String getLocalizedEmailButtonTitle(String ownerId) {
		return localizedValue(ownerId, R.array.keyvalue_brandEmailButtonTitles);
	}

	public String getLocalizedEmailSubjectLine(String ownerId) {
		return localizedValue(ownerId, R.array.keyvalue_brandEmailSubjectLines);
	}

	/**
	 * Unlike most lookups here, this returns null when the key is absent.
	 */
	public String getLocalizedEntityErrorLabel(String errorStringId) {
		return localizedValueOrNull(errorStringId, R.array.keyvalue_entityErrorLabels);
	}

	private static Map<String, String> getKeyedStrings(Resources resources, int arrayResId) {
		final String[] entries = resources.getStringArray(arrayResId);
		Map<String, String> map = Maps.newHashMapWithExpectedSize(entries.length);
		for (String entry : entries) {
			ImmutableList<String> items = ImmutableList.copyOf(Splitter.on('|').split(entry));
			// Only exactly two parts are accepted. "a|b|c" splits into three and "a" into one, and
			// both are logged and skipped. A repeated key keeps the last value.
			if (items.size() == 2) {
				map.put(items.get(0), items.get(1));
			} else {
				Log.w(TAG, "Keyed value with invalid format: '" + entry + "' (" + resources.getResourceName(arrayResId) + ")");
			}
		}
		return map;
	}

}

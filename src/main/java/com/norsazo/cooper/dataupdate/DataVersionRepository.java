/*
 * Stores, per entity and language, the last applied data version, checksum and timestamp in a
 * SharedPreferences store, and decides whether a version offered by a loader is newer.
 * isDataVersionOutdated reads the three stored values and compares them with the incoming ones.
 * updateDataVersion writes all three in one commit once an update is applied. clearVersion drops
 * every stored key of one entity across all its languages.
 */
package com.norsazo.cooper.dataupdate;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import javax.inject.Inject;
import javax.inject.Named;

public class DataVersionRepository {
    private static final String TAG = DataVersionRepository.class.getSimpleName();

    /**
     * Compares version strings as doubles, so "10" ranks above "9" where string order would not; a
     * non-numeric string throws NumberFormatException.
     */
    private final Ordering<String> versionNumberOrdering = Ordering.natural().onResultOf(new Function<String, Double>() {
        public Double apply(String versionNumber) {
            return Double.valueOf(versionNumber);
        }
    });

    private final SharedPreferences sharedPreferences;

    @Inject
    public DataVersionRepository(@Named("DataVersions") SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Key example: entity "Events" and language "en" give "Events-en-Version"; an empty language
     * gives "Events--Version".
     */
    private String getVersionNumberKey(String entityName, String language) {
        return String.format("%s-%s-Version", entityName, language);
    }

    private String getCheckSumKey(String entityName, String language) {
        return String.format("%s-%s-CheckSum", entityName, language);
    }

    private String getTimeStampKey(String entityName, String language) {
        return String.format("%s-%s-TimeStamp", entityName, language);
    }

    public boolean isDataVersionOutdated(DataVersionLoader.DataVersion version) {
        // Nothing stored yields version "0", an empty checksum and timestamp 0, so an entity seen
        // for the first time is compared against version 0.
        String currentVersionNumber = sharedPreferences.getString(getVersionNumberKey(version.getEntityName(), version.getLanguage()), "0");
        String currentChecksum = sharedPreferences.getString(getCheckSumKey(version.getEntityName(), version.getLanguage()), "");
        long currentTimestamp = sharedPreferences.getLong(getTimeStampKey(version.getEntityName(), version.getLanguage()), 0);

        // without a stored checksum/timestamp, fall back to comparing version numbers
        boolean isOutdated = true;
        // With nothing stored, only an incoming version that also lacks checksum and timestamp is
        // judged by number (stored "2", incoming "3" is outdated); any other incoming version
        // keeps the default true.
        if (currentChecksum.length() == 0 && currentTimestamp == 0) {
            if ((version.getChecksum() == null || version.getChecksum().length() == 0) && version.getTimestamp() == 0) {
                isOutdated = versionNumberOrdering.compare(currentVersionNumber, version.getVersionNumber()) < 0;
            }
        }
        else {
            // Needs both a different checksum, ignoring case, and a later timestamp: stored "ab"
            // at 100 versus incoming "AB" at 200 is up to date, "cd" at 200 is outdated, "cd" at
            // 50 is not.
            isOutdated = (!currentChecksum.equalsIgnoreCase(version.getChecksum()) && version.getTimestamp() > currentTimestamp);
        }

        Log.i(TAG, version.getEntityName() + " section " +
                (version.getLanguage().length() > 0 ? "for language '" + version.getLanguage() + "' " : "") +
                (isOutdated ? "needs updating" : "is up-to-date") + " (" +
                currentVersionNumber + " -> " + version.getVersionNumber() + ")");

        return isOutdated;
    }

    public void updateDataVersion(DataVersionLoader.DataVersion version) {
        String currentVersionNumber = sharedPreferences.getString(getVersionNumberKey(version.getEntityName(), version.getLanguage()), "0");

        Log.i(TAG, version.getEntityName() + " section " +
                (version.getLanguage().length() > 0 ? "for language '" + version.getLanguage() + "' " : "") +
                "updated (" + currentVersionNumber + " -> " + version.getVersionNumber() + ")");

        // commit writes synchronously; a null checksum passed to putString removes that key, so
        // the next check reads it back as empty.
        sharedPreferences.edit()
                .putString(getVersionNumberKey(version.getEntityName(), version.getLanguage()), version.getVersionNumber())
                .putString(getCheckSumKey(version.getEntityName(), version.getLanguage()), version.getChecksum())
                .putLong(getTimeStampKey(version.getEntityName(), version.getLanguage()), version.getTimestamp())
                .commit();
    }

    public void clearVersion(String entityName) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (String key : sharedPreferences.getAll().keySet()) {
            // The trailing "-" keeps clearing "Event" from also removing keys of "Events".
            if (key.startsWith(entityName + "-")) {
                editor.remove(key);
            }
        }
        // All removals go through one editor and are written in a single commit.
        editor.commit();

        Log.i(TAG, entityName + " section cleared");
    }
}

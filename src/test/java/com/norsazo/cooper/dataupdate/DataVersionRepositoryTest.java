/*
 * Checks when DataVersionRepository treats a version as outdated, using one Colours/en entity
 * whose number, checksum and timestamp vary. The repository uses the DataVersions preferences, so
 * each update changes what later checks in the same test compare against. clearVersion removes the
 * stored entry again.
 */
package com.norsazo.cooper.dataupdate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataVersionRepositoryTest {

    /**
     * The entity, language and URI stay fixed; only the number, checksum and timestamp come from
     * the arguments.
     */
    private static DataVersionLoader.DataVersion version(final String number, final String checksum, final long timestamp) {
        return new DataVersionLoader.DataVersion() {
            public String getEntityName() { return "Colours"; }
            public String getLanguage() { return "en"; }
            public String getVersionNumber() { return number; }
            public String getChecksum() { return checksum; }
            public long getTimestamp() { return timestamp; }
            public String getUri() { return "colours.json"; }
        };
    }

    private final DataVersionRepository repository = new DataVersionRepository(
            RuntimeEnvironment.getApplication().getSharedPreferences("DataVersions", Context.MODE_PRIVATE));

    @Test
    public void versionNumbersDecideWithoutChecksums() {
        // Nothing is stored yet, so any version counts as outdated.
        assertTrue(repository.isDataVersionOutdated(version("1.0", null, 0)));
        repository.updateDataVersion(version("1.10", null, 0));
        // compared as numbers: 1.10 is 1.1, older than 1.9
        assertTrue(repository.isDataVersionOutdated(version("1.9", null, 0)));
        // An empty checksum behaves like none here: 1.1 equals the stored 1.10, so it is not
        // outdated.
        assertFalse(repository.isDataVersionOutdated(version("1.1", "", 0)));
        // Lower than the stored 1.1, so not outdated.
        assertFalse(repository.isDataVersionOutdated(version("0.5", null, 0)));
    }

    @Test
    public void checksumsNeedANewerTimestampToo() {
        assertTrue(repository.isDataVersionOutdated(version("1", "AB12", 1000)));
        repository.updateDataVersion(version("1", "AB12", 1000));
        // The checksum comparison ignores case: ab12 matches the stored AB12, so a higher number
        // and a later timestamp do not count.
        assertFalse(repository.isDataVersionOutdated(version("2", "ab12", 2000)));
        // A new checksum alone is not enough when the timestamp is no later than the stored 1000.
        assertFalse(repository.isDataVersionOutdated(version("2", "CD34", 1000)));
        // A new checksum with a timestamp later than 1000 makes the version outdated.
        assertTrue(repository.isDataVersionOutdated(version("2", "CD34", 2000)));

        repository.clearVersion("Colours");
        // After clearing, the entity is unknown again and any version is outdated.
        assertTrue(repository.isDataVersionOutdated(version("1", null, 0)));
    }
}

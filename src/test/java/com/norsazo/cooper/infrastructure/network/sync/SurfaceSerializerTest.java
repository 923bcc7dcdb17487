/*
 * Parses one surface record from a JSON string with SurfaceSerializer, then checks the hour of the
 * modified time, both ids and the filter text that comes back as the path.
 */
package com.norsazo.cooper.infrastructure.network.sync;

import static org.junit.Assert.assertEquals;

import com.norsazo.cooper.project.overview.Surface;
import com.google.gson.stream.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SurfaceSerializerTest {

    @Test
    public void readsTheServiceDateOnTheTwentyFourHourClockAndDecodesTheFilters() throws Exception {
        // Both ids arrive as strings, the filters carry an HTML entity, and the extra "x" array is
        // a field the reader has to step over.
        Surface surface = SurfaceSerializer.fromJson(new JsonReader(new StringReader("{\"ID\":\"12\",\"projectId\":\"3\","
                + "\"systemName\":\"Door\",\"selectionFilters\":\"Wood &amp; metal\",\"dateModified\":\"2024-05-03 12:30:00\",\"x\":[1]}")));
        Calendar modified = Calendar.getInstance();
        modified.setTime(surface.getLastModifiedDate());
        // Noon is the hour where twelve-hour and twenty-four-hour readings differ, so 12 here
        // shows the twenty-four-hour reading.
        assertEquals(12, modified.get(Calendar.HOUR_OF_DAY));
        assertEquals(12L, (long) surface.getServerId());
        assertEquals(3L, (long) surface.getProjectId());
        // The "&amp;" entity has to come back as a plain "&".
        assertEquals("Wood & metal", surface.getPath());
    }
}

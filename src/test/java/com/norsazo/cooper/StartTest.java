/*
 * Drives the start from the launcher to the home screen with the test server, and once with the
 * network cut off. The first test plants a database of saved rows where the app looks, then checks
 * the tabs, the stored data versions, and that the rows were moved and the unknown product
 * dropped. The second expects the start to finish on the bundled data alone.
 */
package com.norsazo.cooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;


/**
 * The start: from the manifest's launcher activity through the splash screen's updates to the home
 * screen, as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads a data version from the DataVersions preferences, giving null when the key was never
     * stored.
     */
    private String dataVersion(String key) {
        return app.getSharedPreferences("DataVersions", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void startsFromTheLauncherThroughBothUpdatesAndTheSavedItemsToTheHomeScreen() throws Exception {
        // the older version's saved items: a colour, and a product that no data knows
        File legacy = new File(new File(app.getDir("database", Context.MODE_PRIVATE), "file__0"), "0000000000000001.db");
        // The folders must exist before SQLite can create the file in them.
        legacy.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        db.execSQL("CREATE TABLE saved_items (type TEXT, colour_ids TEXT, product_code TEXT, saved INTEGER)");
        db.execSQL("INSERT INTO saved_items VALUES ('colour', '102', NULL, 100), ('product', '102', 'P999', 200)");
        db.close();

        HomeActivity home = HomeScreen.start();

        // each tab opens its screen
        ViewGroup tabs = home.findViewById(R.id.home_tabs);
        // Clicks every tab from last to first; idling lets each click's fragment change run before
        // the checks.
        for (int i = tabs.getChildCount() - 1; i >= 0; i--) {
            tabs.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tabs.getChildAt(i).isSelected());
            assertNotNull(home.getSupportFragmentManager().findFragmentById(R.id.home_content));
        }
        // the bundled data, then the served data over it
        assertEquals("1.0", dataVersion("ColourSchemes-en-Version"));
        assertEquals("2.0", dataVersion("Colours-en-Version"));
        // migrated, and the product no data knows cleaned away
        assertFalse(legacy.exists());
        SQLiteDatabase saved = SQLiteDatabase.openDatabase(app.getDatabasePath("saved_items.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(saved, "saved_items"));
        assertEquals(102, android.database.DatabaseUtils.longForQuery(saved, "SELECT colour_id FROM saved_colour", null));
        saved.close();
    }

    @Test
    public void withTheServerOutOfReachTheSplashStillEndsOnTheHomeScreen() throws Exception {
        int closedPort;
        // Binds a free port and closes the socket at once, leaving a local port with no server on
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ProxySelector network = ProxySelector.getDefault();
        // Connections that use the default selector now go through a proxy on that closed port and
        // fail; the finally block restores the default for later tests.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closedPort)));
        try {
            HomeScreen.start();
        } finally {
            ProxySelector.setDefault(network);
        }
        assertEquals("1.0", dataVersion("Colours-en-Version"));
    }
}

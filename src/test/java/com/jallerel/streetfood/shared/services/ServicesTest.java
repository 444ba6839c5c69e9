package com.jallerel.streetfood.shared.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.TestHost;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.misc.Constants;
import com.jallerel.streetfood.shared.misc.Installation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        // The location is set through a static call, so each test starts with none unless it sets
        // its own.
        ScheduleDownloadService.setLocation(null);
    }

    /**
     * The metre distances in the expected strings are measured from this point.
     */
    private static Location parliamentHill() {
        Location location = new Location("gps");
        location.setLatitude(45.4236);
        location.setLongitude(-75.7009);
        return location;
    }

    private void refresh() throws Exception {
        TestHost.runService(ScheduleDownloadService.class, new Intent(app, ScheduleDownloadService.class));
    }

    /** identifier: open, closed, favorite, distance (null or rounded metres), by name. */
    private String vendors() {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = app.getContentResolver().query(ScheduleContentProvider.VENDORS_CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // A null distance prints as " -".
                int distance = cursor.getColumnIndex("distance");
                // For example "tacos:100 0" means open, not closed, not a favorite, and 0 metres
                // away.
                rows.append(cursor.getString(cursor.getColumnIndex("identifier"))).append(':')
                        .append(cursor.getInt(cursor.getColumnIndex("open"))).append(cursor.getInt(cursor.getColumnIndex("closed")))
                        .append(cursor.getInt(cursor.getColumnIndex("favorite")))
                        .append(cursor.isNull(distance) ? " -" : " " + Math.round(cursor.getDouble(distance))).append(' ');
            }
        }
        return rows.toString().trim();
    }

    /**
     * Reads 0 when the key was never set or the file was cleared.
     */
    private long lastUpdate() {
        return app.getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).getLong(Constants.KEY_SCHEDULE_LAST_UPDATE_TIME, 0);
    }

    private void favorite(String identifier) {
        ContentValues values = new ContentValues();
        values.put("vendor", identifier);
        app.getContentResolver().insert(ScheduleContentProvider.FAVORITES_URI, values);
    }

    /**
     * Sets the active network on Robolectric's shadow; null stands for no connection.
     */
    private void setNetwork(NetworkInfo network) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    @Test
    public void downloadsTheScheduleAndMarksFavoritesOpeningsAndDistances() throws Exception {
        // Marked before the download so the service must carry the flag onto the downloaded
        // poutine row.
        favorite("poutine");
        ScheduleDownloadService.setLocation(parliamentHill());
        long before = System.currentTimeMillis();

        // In the expected string "poutine:011 372", poutine is not open, is closed, is a favorite,
        // and is 372 metres away.
        refresh();

        // Taco Van is open now at Parliament Hill; Poutine Cart's first opening has ended; Pastry
        // Stand has no openings, so it is closed and has no distance.
        assertEquals("pastry:010 - poutine:011 372 shawarma:010 406 tacos:100 0", vendors());
        // The update time must be at least the moment before the refresh.
        assertTrue(lastUpdate() >= before);
        try (Cursor tacos = app.getContentResolver().query(ScheduleContentProvider.VENDORS_CONTENT_URI, null, "identifier='tacos'", null, null)) {
            tacos.moveToFirst();
            Uri openings = Uri.withAppendedPath(ScheduleContentProvider.VENDORS_CONTENT_URI, tacos.getString(tacos.getColumnIndex("_id")) + "/openings");
            assertEquals(2, app.getContentResolver().query(openings, null, null, null, null).getCount());
        }
    }

    @Test
    public void refreshesStoredRowsWithoutNetworkOrWhenTheDownloadFails() throws Exception {
        // Fills the table. The favorite and the blanket update below leave every row closed and
        // not a favorite, so the next refresh has to work out open, closed and favorite again.
        refresh();
        favorite("tacos");
        ContentValues stale = new ContentValues();
        stale.put("open", 0);
        stale.put("closed", 1);
        stale.put("favorite", 0);
        app.getContentResolver().update(ScheduleContentProvider.VENDORS_CONTENT_URI, stale, null, null);
        ScheduleDownloadService.setLocation(parliamentHill());
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no network, the next refresh must work only from stored rows.
        setNetwork(null);

        refresh();

        // Poutine Cart opens later, so only Taco Van is open; distances come from stored rows.
        assertEquals("pastry:010 - poutine:010 372 shawarma:010 406 tacos:101 0", vendors());

        // With the server stopped, the network back and the preferences cleared, the cache counts
        // as stale and a download is attempted and fails.
        TestHost.stopServer();
        setNetwork(network);
        app.getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit().clear().commit();
        ScheduleDownloadService.setLocation(null);
        // The finally block restarts the default server even if the refresh throws, so later tests
        // still have it.
        try {
            refresh();
        } finally {
            TestHost.startServer();
        }
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // Distances are blanked when the location is unknown.
        assertEquals("pastry:010 - poutine:010 - shawarma:010 - tacos:101 -", vendors());
        // A failed download leaves the update time unset.
        assertEquals(0, lastUpdate());
    }

    @Test
    public void aFreshCacheOrAFailedAnswerDownloadsNothing() throws Exception {
        // A just-stored update time makes the refresh skip downloading, so the empty table stays
        // empty.
        app.getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putLong(Constants.KEY_SCHEDULE_LAST_UPDATE_TIME, System.currentTimeMillis()).commit();
        refresh();
        assertEquals("", vendors());

        app.getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit().clear().commit();
        // Data the server cannot serve gives a failed answer: nothing is stored and no update time
        // is set.
        TestHost.startServer("stubs/missing.txt");
        try {
            refresh();
        } finally {
            TestHost.startServer();
        }
        assertEquals("", vendors());
        assertEquals(0, lastUpdate());
    }

    /**
     * Uploads the favorites, clears the update time so the next refresh actually downloads, then
     * lists each identifier with its rating.
     */
    private String ratingsAfterUploadAndDownload() throws Exception {
        TestHost.runService(FavoritesUploadService.class, new Intent(app, FavoritesUploadService.class));
        app.getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit().clear().commit();
        refresh();
        StringBuilder ratings = new StringBuilder();
        try (Cursor cursor = app.getContentResolver().query(ScheduleContentProvider.VENDORS_CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ratings.append(cursor.getString(cursor.getColumnIndex("identifier"))).append(cursor.getInt(cursor.getColumnIndex("rating"))).append(' ');
            }
        }
        return ratings.toString().trim();
    }

    @Test
    public void uploadsTheWholeFavoritesList() throws Exception {
        // The server rates each vendor by the installations whose last list names it.
        favorite("tacos");
        // Only the two favorited vendors should come back rated 1.
        favorite("shawarma");
        assertEquals("pastry0 poutine0 shawarma1 tacos1", ratingsAfterUploadAndDownload());

        app.getContentResolver().delete(Uri.withAppendedPath(ScheduleContentProvider.FAVORITES_URI, "tacos"), null, null);
        app.getContentResolver().delete(Uri.withAppendedPath(ScheduleContentProvider.FAVORITES_URI, "shawarma"), null, null);
        // The emptied list replaces the earlier one, so both ratings fall back to 0.
        assertEquals("pastry0 poutine0 shawarma0 tacos0", ratingsAfterUploadAndDownload());
    }

    @Test
    public void postsUsageEvents() throws Exception {
        // SERVER_OUTPUT is static and keeps lines from earlier tests, so only lines after this
        // index are checked.
        int before = TestHost.SERVER_OUTPUT.size();
        ActivityUploadService.recordShowVendorActivity(app, "Taco Van");
        ActivityUploadService.recordShowVendorMapCalloutActivity(app, "Poutine Cart");
        // The record calls only start services; this runs them in the order they were started.
        TestHost.runStartedServices();

        // The server's lines arrive on TestHost's reader thread, so the test waits for them.
        TestHost.idleUntil(() -> TestHost.SERVER_OUTPUT.size() >= before + 2);
        List<String> events = TestHost.SERVER_OUTPUT.subList(before, before + 2);
        String prefix = "activity uid=" + Installation.id(app) + " activity=";
        // The agent names the app, the version 1.12 and the device's Android release.
        String agent = " agent=" + app.getString(R.string.app_name) + "/1.12 Android/" + Build.VERSION.RELEASE;
        assertEquals(2, events.size());
        // "t=" is only checked for digits, because the timestamp changes on every run.
        assertTrue(events.get(0), events.get(0).matches(prefix + "ShowVendorAndroid t=\\d+ data=\\{\"vendor\":\"Taco Van\"}" + agent));
        assertTrue(events.get(1), events.get(1).matches(prefix + "ShowVendorMapCalloutAndroid t=\\d+ data=\\{\"vendor\":\"Poutine Cart\"}" + agent));
    }
}

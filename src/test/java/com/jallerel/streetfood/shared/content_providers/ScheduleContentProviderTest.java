/*
 * Drives the schedule provider through the application's content resolver under Robolectric. One
 * batch stores three vendors and four openings. Queries then check the three sort orders,
 * single-vendor and opening URIs, the open-vendors view, and how adding or removing a favorite
 * moves a vendor's rating and flag. Other tests check MIME types, the rejection of unknown paths,
 * and that a batch failing at a later step undoes its earlier inserts.
 */
package com.jallerel.streetfood.shared.content_providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider.*;

@RunWith(RobolectricTestRunner.class)
public class ScheduleContentProviderTest {
    /**
     * JUnit makes a new instance for each test, so these fields are set again for every test.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Opening times are in epoch seconds, so now + 600 is ten minutes ahead.
     */
    private final long now = System.currentTimeMillis() / 1000;

    /**
     * Distance is a nullable Double so that a vendor can have no distance. Each vendor starts not
     * open, closed and not a favorite.
     */
    private static ContentValues vendor(String identifier, String name, Double distance, int rating) {
        ContentValues values = new ContentValues();
        values.put(KEY_IDENTIFIER, identifier);
        values.put(KEY_NAME, name);
        values.put(KEY_DESCRIPTION, name + " food");
        values.put(KEY_DISTANCE, distance);
        values.put(KEY_RATING, rating);
        values.put(KEY_OPEN, 0);
        values.put(KEY_CLOSED, 1);
        values.put(KEY_FAVORITE, 0);
        return values;
    }

    /**
     * The back reference puts the _id returned by the batch operation at index vendorOperation
     * into KEY_VENDOR, so that index must be an earlier vendor insert.
     */
    private static ContentProviderOperation opening(int vendorOperation, long start, long end, String display) {
        return ContentProviderOperation.newInsert(ALL_OPENINGS_CONTENT_URI)
                .withValue(KEY_START, start).withValue(KEY_END, end).withValue(KEY_LATITUDE, 45.4).withValue(KEY_LONGITUDE, -75.7)
                .withValue(KEY_DISPLAY, display).withValueBackReference(KEY_VENDOR, vendorOperation).build();
    }

    /**
     * Collects one column as strings, one per row; try-with-resources closes the cursor.
     */
    private List<String> column(Uri uri, String sortOrder, String key) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, null, null, null, sortOrder)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndex(key)));
            }
        }
        return values;
    }

    /**
     * Batch indexes: 0 Alpha, 1 Alpha's opening, 2 Bravo, 3 to 5 Bravo's openings, 6 Charlie.
     * Result 2 therefore carries Bravo's _id.
     */
    private long storeSchedule() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(VENDORS_CONTENT_URI).withValues(vendor("alpha", "Alpha", null, 5)).build());
        batch.add(opening(0, now + 600, now + 1200, "Alpha corner"));
        batch.add(ContentProviderOperation.newInsert(VENDORS_CONTENT_URI).withValues(vendor("bravo", "Bravo", 2.0, 1)).build());
        // Starts in two hours and ends in three.
        batch.add(opening(2, now + 7200, now + 10800, "later"));
        // Ended an hour ago.
        batch.add(opening(2, now - 7200, now - 3600, "ended"));
        // Began a minute ago and runs an hour, so it is open now.
        batch.add(opening(2, now - 60, now + 3600, "now"));
        batch.add(ContentProviderOperation.newInsert(VENDORS_CONTENT_URI).withValues(vendor("charlie", "Charlie", 0.5, 3)).build());
        return ContentUris.parseId(resolver.applyBatch(CONTENT_AUTHORITY, batch)[2].uri);
    }

    @Test
    public void servesTheScheduleAndFavorites() throws Exception {
        long bravo = storeSchedule();

        // Distance order puts Charlie (0.5) and Bravo (2.0) ahead of Alpha, whose null distance
        // sorts last. Rating order is descending: Alpha 5, Charlie 3, Bravo 1.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), column(VENDORS_CONTENT_URI, SORT_ALPHABETICAL, KEY_NAME));
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), column(VENDORS_CONTENT_URI, SORT_DISTANCE, KEY_NAME));
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), column(VENDORS_CONTENT_URI, SORT_RATING, KEY_NAME));
        Uri bravoUri = ContentUris.withAppendedId(VENDORS_CONTENT_URI, bravo);
        assertEquals(Arrays.asList("Bravo"), column(bravoUri, null, KEY_NAME));
        // Bravo's "ended" opening is left out, and "now" comes before "later".
        assertEquals(Arrays.asList("now", "later"), column(Uri.withAppendedPath(bravoUri, "openings"), null, KEY_DISPLAY));
        // Openings are numbered in insert order: 1 is Alpha's, 2 is Bravo's "later".
        assertEquals(Arrays.asList("later"), column(Uri.withAppendedPath(bravoUri, "openings/2"), null, KEY_DISPLAY));
        // Only Bravo has an opening spanning the present; Alpha's starts in ten minutes. The row's
        // vendor column holds Bravo's _id.
        assertEquals(Arrays.asList(Long.toString(bravo)), column(OPEN_VENDORS_CONTENT_URI, null, KEY_VENDOR));

        ContentValues favorite = new ContentValues();
        // Favorites are keyed by the vendor's identifier string, not by its _id.
        favorite.put(KEY_VENDOR, "bravo");
        assertEquals(Uri.withAppendedPath(FAVORITES_URI, "bravo"), resolver.insert(FAVORITES_URI, favorite));
        assertEquals(Arrays.asList("bravo"), column(FAVORITES_URI, null, KEY_VENDOR));
        // Adding the favorite raised Bravo's rating from 1 to 2 and set its favorite flag.
        assertEquals(Arrays.asList("2"), column(bravoUri, null, KEY_RATING));
        assertEquals(Arrays.asList("1"), column(bravoUri, null, KEY_FAVORITE));
        // Adding it twice fails and leaves the rating alone.
        assertThrows(SQLException.class, () -> resolver.insert(FAVORITES_URI, favorite));
        assertEquals(Arrays.asList("2"), column(bravoUri, null, KEY_RATING));

        // Removing it returns one row, and the rating drops back to 1.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(FAVORITES_URI, "bravo"), null, null));
        assertEquals(Arrays.asList(), column(FAVORITES_URI, null, KEY_VENDOR));
        assertEquals(Arrays.asList("1"), column(bravoUri, null, KEY_RATING));
        assertEquals(Arrays.asList("0"), column(bravoUri, null, KEY_FAVORITE));
        // Removing it again deletes nothing and leaves the rating alone.
        assertEquals(0, resolver.delete(Uri.withAppendedPath(FAVORITES_URI, "bravo"), null, null));
        assertEquals(Arrays.asList("1"), column(bravoUri, null, KEY_RATING));
    }

    @Test
    public void namesTypesAndRefusesUnknownUris() {
        // Vendor 7 need not exist, because the type depends only on the URI's shape.
        Uri vendor = ContentUris.withAppendedId(VENDORS_CONTENT_URI, 7);
        assertEquals("vnd.android.cursor.dir/vnd.streetfoodapp.vendor", resolver.getType(VENDORS_CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.streetfoodapp.vendor", resolver.getType(vendor));
        assertEquals("vnd.android.cursor.dir/vnd.streetfoodapp.opening", resolver.getType(Uri.withAppendedPath(vendor, "openings")));
        assertEquals("vnd.android.cursor.item/vnd.streetfoodapp.opening", resolver.getType(Uri.withAppendedPath(vendor, "openings/3")));
        assertEquals("vnd.android.cursor.dir/vnd.streetfoodapp.favorite", resolver.getType(FAVORITES_URI));
        assertEquals("vnd.android.cursor.item/vnd.streetfoodapp.favorite", resolver.getType(Uri.withAppendedPath(FAVORITES_URI, "bravo")));

        // No pattern matches the "menus" path, so both query and insert reject it.
        Uri unknown = Uri.parse("content://" + CONTENT_AUTHORITY + "/menus");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, new ContentValues()));
    }

    @Test
    public void aBatchWhoseLaterOperationFailsLeavesNothing() {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(VENDORS_CONTENT_URI).withValues(vendor("alpha", "Alpha", null, 0)).build());
        // An opening without its display breaks a NOT NULL constraint.
        batch.add(ContentProviderOperation.newInsert(ALL_OPENINGS_CONTENT_URI).withValue(KEY_START, now).withValue(KEY_END, now)
                .withValue(KEY_LATITUDE, 0).withValue(KEY_LONGITUDE, 0).withValueBackReference(KEY_VENDOR, 0).build());

        // android.database.SQLException is a RuntimeException. Alpha's insert at index 0 must be
        // undone along with the failed opening.
        assertThrows(RuntimeException.class, () -> resolver.applyBatch(CONTENT_AUTHORITY, batch));
        assertEquals(Arrays.asList(), column(VENDORS_CONTENT_URI, null, KEY_NAME));
    }
}

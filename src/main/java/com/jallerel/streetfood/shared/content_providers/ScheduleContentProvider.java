/*
 * Serves a SQLite database of vendors, their openings and favorites through Android content URIs.
 * initWithContentAuthority must run first, because it fills the static URIs and the UriMatcher
 * that every entry point switches on. onCreate then opens the database through
 * ScheduleDatabaseHelper. query, insert, update, delete and getType each route a matcher code to
 * one table, adding WHERE terms taken from path segments. Adding or removing a favorite also
 * updates the vendors row's rating and favorite flag in the same transaction. applyBatch runs a
 * whole batch in one transaction and is the only method that sends a change notification, on the
 * vendors URI.
 */
package com.jallerel.streetfood.shared.content_providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * Provides content to be consumed by other applications.
 * Applications can pass in URLs and receive a Cursor into the database.
 * <ul>
 * <li>
 * URL matching vendors will return a list of all vendors
 * </li>
 * <li>
 * URL containing "*" will return just that one vendor
 * </li>
 * <li>
 * Any URL ending with "openings" will return the schedule for that vendor
 * </li>
 * <li>
 * Any URL using open will return all open locations
 * </ul>
 */
public abstract class ScheduleContentProvider extends ContentProvider {

    private static final String TAG = "ScheduleContentProvider";
    /**
     * Set only by initWithContentAuthority, and every URI field and matcher pattern is built from
     * it, so they stay null until that call.
     */
    public static String CONTENT_AUTHORITY;
    private static final String CONTENT_SCHEME = "content://";
    private static final String VENDORS_TABLE = "vendors";
    private static final String OPENINGS_TABLE = "openings";
    private static final String FAVORITES_TABLE = "favorites";
    /**
     * Column names shared by the table definitions, the queries here and callers building
     * ContentValues or projections.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_IDENTIFIER = "identifier";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_START = "start";
    public static final String KEY_END = "end";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_DISTANCE= "distance";
    public static final String KEY_RATING= "rating";
    public static final String KEY_OPEN = "open";
    public static final String KEY_CLOSED = "closed";
    public static final String KEY_FAVORITE = "favorite";
    public static final String KEY_URL = "url";
    public static final String KEY_TWITTER = "twitter";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_LAST_UPDATE_TIME = "last_update_time";
    public static final String KEY_SPECIAL = "special";
    public static final String KEY_VENDOR = "vendor";
    public static final String KEY_DISPLAY = "display";
    
    // URI defs
    public static Uri VENDORS_CONTENT_URI, ALL_OPENINGS_CONTENT_URI, OPEN_VENDORS_CONTENT_URI, FAVORITES_URI;
    
    // Context value matchers
    private static final int VENDORS = 1;
    private static final int VENDOR = 2;
    private static final int OPENINGS = 3;
    private static final int OPENING = 4;
    private static final int ALL_OPENINGS = 5;
    /**
     * OPEN has no getType case, so getType rejects it just as it rejects ALL_OPENINGS; query
     * answers it from the openings table.
     */
    private static final int OPEN = 6;
    private static final int FAVORITES = 7;
    private static final int FAVORITE = 8;
    
    // Sorting
    private static final String SORT_DIR_DESC = " desc";
    private static final String SORT_DIR_ASC = " asc";
    /**
     * Callers pass these as sortOrder. For the vendors list, query rewrites SORT_DISTANCE and
     * passes the other two to SQLite as written; SORT_RATING puts the highest rating first.
     */
    public static final String SORT_ALPHABETICAL = KEY_NAME + SORT_DIR_ASC;
    public static final String SORT_DISTANCE = KEY_DISTANCE + SORT_DIR_ASC;
    public static final String SORT_RATING = KEY_RATING + SORT_DIR_DESC;
    
    //Database
    private static final String DATABASE_NAME = "schedule.db";
    /**
     * Raising this makes ScheduleDatabaseHelper.onUpgrade run on the next open, which drops
     * vendors and openings but keeps favorites.
     */
    private static final int DATABASE_VERSION = 31;
    
    // UriMatcher
    private static UriMatcher uriMatcher;
    
    /**
     * Creates the schema on first open and rebuilds it on a version change; the provider keeps the
     * single writable database it hands back.
     */
    private static class ScheduleDatabaseHelper extends SQLiteOpenHelper {
        
        // SQL statement to create a new database.
        private static final String DATABASE_CREATE_SCHEDULE_TABLE = "create table "
            + VENDORS_TABLE 
            + " (" + KEY_ID + " INTEGER PRIMARY KEY ASC, " + KEY_IDENTIFIER + " TEXT NOT NULL, "
            + KEY_NAME + " TEXT NOT NULL, " + KEY_DESCRIPTION + " TEXT NOT NULL, "
            + KEY_START + " LONG, " + KEY_END + " LONG, " + KEY_LATITUDE + " FLOAT, "
            + KEY_LONGITUDE + " FLOAT, " + KEY_DISTANCE + " FLOAT, " + KEY_OPEN + " INT NOT NULL, " 
        	+ KEY_CLOSED + " INT NOT NULL, " + KEY_RATING + " INT NOT NULL, " + KEY_FAVORITE + " INT NOT NULL, " 
            + KEY_URL + " TEXT, " + KEY_PHONE + " TEXT, " + KEY_EMAIL + " TEXT, " + KEY_LAST_UPDATE_TIME + " LONG NOT NULL, "
            + KEY_TWITTER + " TEXT);";
        
        /**
         * Each opening points at a vendors _id through its vendor column.
         */
        private static final String DATABASE_CREATE_OPENINGS_TABLE = "create table "
            + OPENINGS_TABLE 
            + "(" + KEY_ID + " INTEGER PRIMARY KEY ASC, " + KEY_VENDOR + " INTEGER NOT NULL, "
            + KEY_START + " LONG NOT NULL, " + KEY_END + " LONG NOT NULL, "
            + KEY_LATITUDE + " FLOAT NOT NULL, " + KEY_LONGITUDE + " FLOAT NOT NULL, "
            + KEY_DISPLAY + " TEXT NOT NULL, " + KEY_SPECIAL + " TEXT, " + KEY_LAST_UPDATE_TIME + " LONG NOT NULL, " 
            + "FOREIGN KEY(" + KEY_VENDOR + ") "
            + "REFERENCES " + VENDORS_TABLE + "(" + KEY_ID + ") ON DELETE RESTRICT" + ");";
        
        /**
         * Indexes back the lookups and sorts used here: identifier for the favorite updates, name,
         * distance, rating and favorite on vendors, and vendor and start for the openings lists.
         */
        private static final String DATABASE_CREATE_VENDORS_INDEX_IDENTIFIER = "CREATE INDEX DATABASE_CREATE_VENDORS_INDEX_IDENTIFIER ON " + VENDORS_TABLE + "(" + KEY_IDENTIFIER + ");";
        private static final String DATABASE_CREATE_VENDORS_INDEX_NAME = "CREATE INDEX DATABASE_CREATE_VENDORS_INDEX_NAME ON " + VENDORS_TABLE + "(" + KEY_NAME + ");";
        private static final String DATABASE_CREATE_VENDORS_INDEX_DISTANCE = "CREATE INDEX DATABASE_CREATE_VENDORS_INDEX_DISTANCE ON " + VENDORS_TABLE + "(" + KEY_DISTANCE + ");";
        private static final String DATABASE_CREATE_VENDORS_INDEX_RATING = "CREATE INDEX DATABASE_CREATE_VENDORS_INDEX_RATING ON " + VENDORS_TABLE + "(" + KEY_RATING + ");";
        private static final String DATABASE_CREATE_VENDORS_INDEX_FAVORITE = "CREATE INDEX DATABASE_CREATE_VENDORS_INDEX_FAVORITE ON " + VENDORS_TABLE + "(" + KEY_FAVORITE + ");";
        private static final String DATABASE_CREATE_OPENINGS_INDEX_VENDOR = "CREATE INDEX DATABASE_CREATE_OPENINGS_INDEX_VENDOR ON " + OPENINGS_TABLE + "(" + KEY_VENDOR + ");";
        private static final String DATABASE_CREATE_OPENINGS_INDEX_START = "CREATE INDEX DATABASE_CREATE_OPENINGS_INDEX_START ON " + OPENINGS_TABLE + "(" + KEY_START + ");";
        
        /**
         * Unlike the other two tables this one uses if not exists, so onUpgrade can create it and
         * then call onCreate, which runs it again, without an error. Rows hold a vendor identifier
         * string, not a vendors _id.
         */
        private static final String DATABASE_CREATE_FAVORITES_TABLE = "create table if not exists "
            + FAVORITES_TABLE
            + "(" + KEY_VENDOR + " STRING PRIMARY KEY ASC);";
        
        public ScheduleDatabaseHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Vendors is created before openings, the table whose foreign key names it.
            db.execSQL(DATABASE_CREATE_SCHEDULE_TABLE);
            db.execSQL(DATABASE_CREATE_OPENINGS_TABLE);
            db.execSQL(DATABASE_CREATE_VENDORS_INDEX_IDENTIFIER);
            db.execSQL(DATABASE_CREATE_VENDORS_INDEX_NAME);
            db.execSQL(DATABASE_CREATE_VENDORS_INDEX_DISTANCE);
            db.execSQL(DATABASE_CREATE_VENDORS_INDEX_RATING);
            db.execSQL(DATABASE_CREATE_VENDORS_INDEX_FAVORITE);
            db.execSQL(DATABASE_CREATE_OPENINGS_INDEX_VENDOR);
            db.execSQL(DATABASE_CREATE_OPENINGS_INDEX_START);
            db.execSQL(DATABASE_CREATE_FAVORITES_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Openings is dropped before vendors because it refers to vendors. Favorites survive
            // the upgrade, while vendors and openings start empty again.
            Log.w(TAG, "Upgrading database from version " + oldVersion
                    + " to "
                    + newVersion + ", which will destroy all old data");

            // Delete the old data
            db.execSQL("DROP TABLE IF EXISTS " + OPENINGS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + VENDORS_TABLE);
            
            // Add the favorites table if we don't already have it
            db.execSQL(DATABASE_CREATE_FAVORITES_TABLE);

            // Create a fresh copy of the database
            onCreate(db);
        }

    }
    
    /**
     * The one handle every method uses; it is null when onCreate could not open the database.
     */
    private SQLiteDatabase database;
    
    /**
     * Until this runs, uriMatcher and the URI fields are null. Each * matches one segment, so
     * vendors/7 matches VENDOR and vendors/7/openings/42 matches OPENING, while vendors/7/x
     * matches nothing and is rejected by every method. Calling it again replaces the matcher and
     * the URIs.
     */
    public static void initWithContentAuthority(String contentAuthority) {

        CONTENT_AUTHORITY = contentAuthority;

        // URIs
        FAVORITES_URI = Uri.parse(CONTENT_SCHEME + CONTENT_AUTHORITY + "/" + FAVORITES_TABLE);
        VENDORS_CONTENT_URI = Uri.parse(CONTENT_SCHEME + CONTENT_AUTHORITY + "/" + VENDORS_TABLE);
        ALL_OPENINGS_CONTENT_URI = Uri.parse(CONTENT_SCHEME + CONTENT_AUTHORITY + "/" + OPENINGS_TABLE);
        OPEN_VENDORS_CONTENT_URI = Uri.parse(CONTENT_SCHEME + CONTENT_AUTHORITY + "/open");

        // UriMatcher
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(CONTENT_AUTHORITY, VENDORS_TABLE, VENDORS);
        uriMatcher.addURI(CONTENT_AUTHORITY, VENDORS_TABLE + "/*", VENDOR);
        uriMatcher.addURI(CONTENT_AUTHORITY, VENDORS_TABLE + "/*/" + OPENINGS_TABLE, OPENINGS);
        uriMatcher.addURI(CONTENT_AUTHORITY, VENDORS_TABLE + "/*/" + OPENINGS_TABLE + "/*", OPENING);
        uriMatcher.addURI(CONTENT_AUTHORITY, OPENINGS_TABLE, ALL_OPENINGS);
        uriMatcher.addURI(CONTENT_AUTHORITY, "open", OPEN);
        uriMatcher.addURI(CONTENT_AUTHORITY, FAVORITES_TABLE, FAVORITES);
        uriMatcher.addURI(CONTENT_AUTHORITY, FAVORITES_TABLE + "/*", FAVORITE);
    }
    
    @Override
    public boolean onCreate() {

        // Create a new DatabaseHelper.
        Context context = getContext();
        ScheduleDatabaseHelper dbHelper = new ScheduleDatabaseHelper(context,
                DATABASE_NAME,
                null, 
                DATABASE_VERSION);

        try {
            // getWritableDatabase runs the helper's onCreate on a new file or onUpgrade when the
            // stored version is lower than DATABASE_VERSION. On failure database stays null and
            // the false result reports that the provider did not load.
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            database = null;
            Log.d(TAG, "Failed to open database: " + e.getLocalizedMessage());
        }

        // Return an indication of whether we managed to get the Database object.
        return database != null;
    }
    
    @Override
    public String getType(Uri uri) {
        
        String type = null;
        // Only six of the eight match codes have a type; ALL_OPENINGS and OPEN end in the
        // exception like unknown URIs. Dir types mark lists and item types mark single rows.
        switch (uriMatcher.match(uri)) {
        case VENDORS:
            type = "vnd.android.cursor.dir/vnd.streetfoodapp.vendor";
            break;
        case VENDOR:
            type = "vnd.android.cursor.item/vnd.streetfoodapp.vendor";
            break;
        case OPENINGS:
            type = "vnd.android.cursor.dir/vnd.streetfoodapp.opening";
            break;
        case OPENING:
            type = "vnd.android.cursor.item/vnd.streetfoodapp.opening";
            break;
        case FAVORITES:
            type = "vnd.android.cursor.dir/vnd.streetfoodapp.favorite";
            break;
        case FAVORITE:
            type = "vnd.android.cursor.item/vnd.streetfoodapp.favorite";
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        
        return type;
    }
    
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException 
    {
        ContentProviderResult[] result;
        // super.applyBatch sends each operation to this provider's insert, update or delete.
        // Wrapping it in one transaction makes the batch commit or roll back as a whole, because
        // setTransactionSuccessful is skipped when an operation throws.
        database.beginTransaction();
        try {
            result = super.applyBatch(operations);
            database.setTransactionSuccessful();
        } catch (OperationApplicationException oae) {
            throw oae;
        } finally {
            database.endTransaction();
        }

        // Sent once after the commit rather than once per row. insert, update and delete send no
        // notification themselves, so direct calls made outside a batch notify no observer.
        getContext().getContentResolver().notifyChange(VENDORS_CONTENT_URI, null);
        
        return result;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        // Construct the query builder
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        // Process depending on URI type
        switch (uriMatcher.match(uri)) {
        case FAVORITE:
        	qb.setTables(FAVORITES_TABLE);
        	// The builder ANDs appendWhere terms with the caller's selection, so a selection
        	// narrows the path filter rather than replacing it. For favorites/abc, segment 1 is
        	// abc and is compared as a quoted string.
        	qb.appendWhere(KEY_VENDOR + "=");
        	qb.appendWhereEscapeString(uri.getPathSegments().get(1));
        	// Falls through to the shared favorites setup
        case FAVORITES:
        	qb.setTables(FAVORITES_TABLE);
        	// Favorites ignore any sort order the caller passes.
        	sortOrder = null;
        	break;        	
        case OPENING:
            qb.setTables(OPENINGS_TABLE);
            // vendors/7/openings/42 gives [vendors, 7, openings, 42].
            qb.appendWhere(KEY_VENDOR + "=");
            qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            qb.appendWhere(" AND " + KEY_ID + "=");
            qb.appendWhereEscapeString(uri.getPathSegments().get(3));
            // A single opening needs no ordering, so the caller's sortOrder is dropped.
            sortOrder = null;
            break;
        case OPENINGS:
            qb.setTables(OPENINGS_TABLE);
            qb.appendWhere(KEY_VENDOR + "=");
            qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            // strftime('%s','now') is the current Unix time in seconds, so only openings that end
            // now or later are listed, soonest start first. The caller's sortOrder is replaced.
            qb.appendWhere(" AND " + KEY_END + ">=strftime('%s','now')");
            sortOrder = KEY_START + " ASC";
            break;
        case VENDOR:
            qb.setTables(VENDORS_TABLE);
            qb.appendWhere(KEY_ID + "=");
            // Segment 1 is compared with _id, so vendors/7 gives _id='7'.
            qb.appendWhereEscapeString(uri.getPathSegments().get(1));
            sortOrder = null;
            break;
        case VENDORS:
            qb.setTables(VENDORS_TABLE);
            // An empty or null sortOrder falls back to name order; any value other than
            // SORT_DISTANCE goes to SQLite unchanged.
            if (TextUtils.isEmpty(sortOrder))
                sortOrder = KEY_NAME + " ASC";
            else if (sortOrder.equals(SORT_DISTANCE)) {
                // SQLite puts NULL first in ascending order, so the leading case term moves
                // vendors with no distance to the end and name breaks ties. Distances 2.5, null
                // and 1.0 come out as 1.0, 2.5, null.
                sortOrder = "case when " + KEY_DISTANCE + " is null then 1 else 0 end, " + KEY_DISTANCE + ", " + KEY_NAME;
            }
            break;
        case OPEN:
            qb.setTables(OPENINGS_TABLE);
            // An opening counts as open when now lies between start and end, both ends included.
            // Distinct collapses rows that are equal in the requested projection, for example
            // several openings of one vendor when only vendor is projected.
            qb.appendWhere(KEY_START + "<=strftime('%s','now') and " + KEY_END + ">=strftime('%s','now')");
            qb.setDistinct(true);
            // No sort order so sqlite can just give us results and not require a temporary table
            sortOrder = null;
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // No GROUP BY or HAVING is used; the projection, selection and selectionArgs come from the
        // caller.
        Cursor cursor = qb.query(database, projection, selection, selectionArgs, null,
            null, sortOrder);
        
        // Ties the cursor to the request URI so that notifyChange calls for that URI reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        
        long rowID;
        Uri insertedItemUri;
        
        switch (uriMatcher.match(uri)) {
        case FAVORITES:
        	String vendor;
        	database.beginTransaction();
        	try {
        		// The vendor value is an identifier string; it keys the favorites row, the vendors
        		// update and the returned favorites/<vendor> URI.
        		vendor = values.getAsString(KEY_VENDOR);
        		// insert returns -1 instead of throwing when the row is rejected, for example when
        		// the vendor is already in favorites under its primary key. In that case no rating
        		// changes, the empty transaction commits, and the method ends in the SQLException
        		// below.
        		rowID = database.insert(FAVORITES_TABLE, "nullhack", values);
                // Runs in the same transaction as the insert, so the favorites row, rating and
                // favorite flag change together, and only when the row was added. Vendors are
                // matched by identifier, not _id.
                if (rowID > 0)
                    database.execSQL("update " + VENDORS_TABLE + " set " + KEY_RATING + "=" + KEY_RATING + "+1, " + KEY_FAVORITE + "=1 where " + KEY_IDENTIFIER + "=?;", new Object[] { vendor });
                database.setTransactionSuccessful();
                if (rowID > 0) {
                    insertedItemUri = Uri.withAppendedPath(FAVORITES_URI, vendor);
                    // Returning inside try still runs finally, so the transaction commits before
                    // the URI reaches the caller.
                    return insertedItemUri;
                }
        	} catch (Exception e) {
                // The exception is logged, not rethrown. The transaction rolls back when the
                // failure came before setTransactionSuccessful, and control reaches the
                // SQLException after the switch.
                Log.e(TAG, "Failed to add favorite: " + e.getMessage());
        	} finally {
        		database.endTransaction();
        	}        	
        	break;
        case ALL_OPENINGS:
            // Stamps the caller's ContentValues with the current time in milliseconds before
            // inserting, so the same object still carries the field afterwards.
            values.put(KEY_LAST_UPDATE_TIME, System.currentTimeMillis());
            rowID = database.insert(OPENINGS_TABLE, "nullhack", values);
            if (rowID > 0) {
                int vendorid = values.getAsInteger(KEY_VENDOR);
                // Builds vendors/<vendor>/openings/<row>, the OPENING pattern that query accepts;
                // vendor 7 and row 42 give vendors/7/openings/42.
                Uri uriToReturn = ContentUris.withAppendedId(VENDORS_CONTENT_URI, vendorid);
                uriToReturn = Uri.withAppendedPath(uriToReturn, OPENINGS_TABLE);
                return ContentUris.withAppendedId(uriToReturn, rowID);
            }
            break;
        case VENDORS:
            values.put(KEY_LAST_UPDATE_TIME, System.currentTimeMillis());
            rowID = database.insert(VENDORS_TABLE, "nullhack", values);
            if (rowID > 0) {
                // Returns vendors/<row>, which query and update match as VENDOR.
                insertedItemUri = ContentUris.withAppendedId(VENDORS_CONTENT_URI,
                    rowID);
                return insertedItemUri;
            }
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Reached whenever a case did not return: a rejected insert or a caught favorites failure.
        throw new SQLException("Failed to insert row into " + uri);
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        
        String vendorID;
        int rowsUpdated;

        // If this is a row URI, limit the update to the specified row.
        switch (uriMatcher.match(uri)) {
        case VENDOR:
            vendorID = uri.getPathSegments().get(1);
            // The path id is quoted and placed ahead of the caller's selection, so vendors/7 with
            // selection rating>3 becomes _id='7' AND (rating>3).
            selection = KEY_ID + "=" + DatabaseUtils.sqlEscapeString(vendorID) 
                    + (!TextUtils.isEmpty(selection) ? " AND (" 
                    + selection 
                    + ')' : "");
            rowsUpdated = database.update(VENDORS_TABLE, 
                    values, 
                    selection,
                    selectionArgs);
            break;
        case VENDORS:
            // No restriction is added, so a null selection updates every vendor row. The method
            // returns the number of changed rows.
            rowsUpdated = database.update(VENDORS_TABLE, 
                    values, 
                    selection,
                    selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);    
        }            

        return rowsUpdated;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        String vendor;
        int rowsDeleted = 0;

        switch (uriMatcher.match(uri)) {
        case ALL_OPENINGS:
            // Removes every opening; selection and selectionArgs are not applied for this URI.
            rowsDeleted = database.delete(OPENINGS_TABLE, 
                    null, 
                    null);
            break;
        case FAVORITE:
        	database.beginTransaction();
        	try {
        		// Segment 1 of favorites/<vendor> is the identifier, and it is bound as an
        		// argument rather than quoted into the SQL.
        		vendor = uri.getPathSegments().get(1);
        		rowsDeleted = database.delete(FAVORITES_TABLE, KEY_VENDOR + "=?", new String[] { vendor });
                // Undoes the insert's rating increment and favorite flag in the same transaction
                // as the row delete, and only when a row was deleted.
                if (rowsDeleted > 0)
                    database.execSQL("update " + VENDORS_TABLE + " set " + KEY_RATING + "=" + KEY_RATING + "-1, " + KEY_FAVORITE + "=0 where " + KEY_IDENTIFIER + "=?;", new Object[] { vendor });
                database.setTransactionSuccessful();
        	} catch (Exception e) {
                // Errors are logged, not rethrown, and the transaction rolls back if it was not
                // yet marked successful.
                Log.e(TAG, "Failed to delete favorite: " + e.getMessage());
        	} finally {
        		database.endTransaction();
        	}
        	break;
        case VENDORS:
            // Deletes the vendors that match the caller's selection; a null selection deletes all
            // of them.
            rowsDeleted = database.delete(VENDORS_TABLE, 
                    selection, 
                    selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        
        // Removing a favorite that is not present deletes nothing and returns 0.
        return rowsDeleted;
    }
}

/*
 * Downloads the vendor schedule as JSON and stores it through the schedule content provider. It
 * downloads only when a network is up and the saved last-update time is older than the maximum
 * age; otherwise, or when the download fails, it recomputes the open/closed, favorite and distance
 * columns of the rows already stored. onHandleIntent picks between those two paths and then
 * re-arms itself through start, but only while the app is in the foreground and the user touched
 * it recently. The static location, set from outside, feeds the distance values both when rows are
 * inserted and when they are refreshed. A successful download writes the last-update time to
 * shared preferences, and that time gates the next download.
 */
package com.jallerel.streetfood.shared.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.misc.Constants;
import com.jallerel.streetfood.shared.misc.OpeningTimeRange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDownloadService extends StreetFoodIntentService {

    /**
     * Also passed to the superclass constructor, where IntentService uses it as the worker
     * thread's name.
     */
    protected static String TAG = ScheduleDownloadService.class.getSimpleName();

    /**
     * Every field below is assigned in onCreate, which runs before onHandleIntent, so they are
     * non-null whenever an intent is handled.
     */
    protected ConnectivityManager cm;
    protected ContentResolver contentResolver;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    protected AlarmManager alarmManager;
    protected Handler handler;

    /**
     * Stored in a static field, so a later service instance sees the value; passing null makes the
     * next refresh blank all stored distances.
     */
    public static void setLocation(Location location){
        ScheduleDownloadService.location = location;
    }
    public static Location getLocation(){
        return location;
    }

    /**
     * Returns the distance in metres from the shared location, or -1 as a sentinel when no
     * location is set; callers treat any negative result as unknown and store no distance.
     */
    private static double distanceTo(double latitude, double longitude){
        Location toLocation;

        if (location == null){
            return -1;
        } else {
            toLocation = new Location("toLocation");
            toLocation.setLatitude(latitude);
            toLocation.setLongitude(longitude);
            return location.distanceTo(toLocation);
        }
    }

    /**
     * Static, because the framework may create a new service instance for later intents, and the
     * location has to outlive each one.
     */
    private static Location location;

    public ScheduleDownloadService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        contentResolver = getContentResolver();
        prefs = getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        // One editor is kept for the service's lifetime; it is committed only after a successful
        // download.
        prefsEditor = prefs.edit();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // onCreate runs on the main thread, so this Handler is bound to the main looper, and
        // Runnables posted to it from the worker thread run where a Toast can be shown.
        handler = new Handler(); // For displaying Toast messages
    }

    /**
     * Arms a one-shot alarm that restarts this service after SCHEDULE_REFRESH_STATUS_INTERVAL on
     * the elapsed-realtime clock. Every call uses the same intent and request code 0, so
     * FLAG_CANCEL_CURRENT together with cancel leaves at most one alarm pending.
     */
    public static void start(Context context){
        /* Schedule the next update */
        long refreshTimeMillis = SystemClock.elapsedRealtime() + Constants.SCHEDULE_REFRESH_STATUS_INTERVAL;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ScheduleDownloadService.class);
        PendingIntent pi = PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pi); // remove any previous pending intents
        // ELAPSED_REALTIME is not a wakeup alarm, so a sleeping device delivers it only once it
        // wakes.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, refreshTimeMillis, pi);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e(TAG, "Refreshing schedule");

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean networkAvailable = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // A missing key defaults to Long.MIN_VALUE, so the first run always counts as stale; after
        // that, a schedule saved at time T is stale once T < now - SCHEDULE_MAXIMUM_AGE.
        boolean cachedScheduleIsStale = prefs.getLong(Constants.KEY_SCHEDULE_LAST_UPDATE_TIME, Long.MIN_VALUE) < System.currentTimeMillis() - Constants.SCHEDULE_MAXIMUM_AGE;

        if (networkAvailable && cachedScheduleIsStale){
            try {
                this.downloadSchedule();
            } catch (IllegalArgumentException e){
                Log.e(TAG, "IllegalArgumentException: "+e.getMessage());
            } catch (MalformedURLException e) {
                this.refreshExistingData();
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {

               // onHandleIntent runs on a worker thread, so the Toast is posted to the main-thread
               // handler instead of being shown here.
               handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScheduleDownloadService.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                    }
                });

                this.refreshExistingData();
                Log.e(TAG, e.getMessage());
            } catch (JSONException e) {
                this.refreshExistingData();
                Log.e(TAG, e.getMessage());
            } catch (RemoteException e) {
                this.refreshExistingData();
                Log.e(TAG, e.getMessage());
            } catch (OperationApplicationException e) {
                this.refreshExistingData();
                Log.e(TAG, e.getMessage());
            }
        } else {
            this.refreshExistingData();
        }

        boolean inForeground = prefs.getBoolean(Constants.SHARED_PREFERENCES_APP_IN_FOREGROUND, false);
        // If no interaction was ever saved, the default of 0 makes this the time since boot, which
        // usually exceeds the threshold, so the user counts as inactive.
        long elapsedSinceLastUserInterfaceInteraction = SystemClock.elapsedRealtime() - prefs.getLong(Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION, 0);
        boolean userIsActive = elapsedSinceLastUserInterfaceInteraction < Constants.USER_IS_ACTIVE_IF_ELAPSED_SINCE_LAST_USER_INTERFACE_INERACTION_LESS_THAN;
        boolean inForegroundAndActive = inForeground && userIsActive;

        // Refreshes continue only while both conditions hold; once they fail, the chain of alarms
        // stops until something calls start again.
        if (inForegroundAndActive){
            ScheduleDownloadService.start(this);
        } else {
            Log.e(TAG, "Pausing schedule refreshes");
        }
    }

    /**
     * Only the first entry of the array decides the result, and an empty array counts as closed;
     * its start and end are checked in the time zone named by the timezone string resource.
     */
    private boolean isOpenNow(JSONArray openingsJSON) throws JSONException {
        if (openingsJSON.length() == 0)
            return false;
        else {
            // Just test the first opening
            JSONObject openingObject = openingsJSON.getJSONObject(0);
            long startTime = openingObject.getLong("start");
            long endTime = openingObject.getLong("end");

            OpeningTimeRange otr = new OpeningTimeRange(getResources().getString(R.string.timezone), startTime, endTime);
            return otr.isOpen();
        }
    }

    /**
     * Runs the open/closed, favorite and distance updates in that order and sends one notifyChange
     * only if any of them wrote rows. A NullPointerException, such as one from a null cursor, ends
     * the refresh with only a log line.
     */
    private void refreshExistingData(){
        boolean openClosedUpdate;
        boolean favoriteUpdate;
        boolean distanceUpdate;

        /* Update the open/closed values and favorites in the Database based on the current time */
        Log.e(TAG, "Refreshing existing data");

        try{
            openClosedUpdate = this.updateIsVendorOpenOrClosed();
            favoriteUpdate = this.updateIsVendorFavorite();
            distanceUpdate = this.updateVendorDistance();

            if (openClosedUpdate || favoriteUpdate || distanceUpdate){
                getContentResolver().notifyChange(ScheduleContentProvider.VENDORS_CONTENT_URI, null);
            }

        } catch(NullPointerException e){
            Log.e(TAG, "Exception while refreshing existing data: "+e.getMessage());
        }
    }

    /**
     * Returns true when at least one row was written. Without a location, every vendor's distance
     * is set to null in one update. With a location, each row is compared and written only when
     * its value differs.
     */
    private boolean updateVendorDistance(){
        Location myLocation = getLocation();

        int rowsAffected;
        if (myLocation == null){
            // Blank all the distance values
            ContentValues blankValues = new ContentValues();
            blankValues.put("distance", (Double) null);
            rowsAffected = contentResolver.update(ScheduleContentProvider.VENDORS_CONTENT_URI, blankValues, null, null);
        } else {
            Cursor cursor = contentResolver.query(ScheduleContentProvider.VENDORS_CONTENT_URI, new String[] {"_id", "latitude", "longitude", "distance"}, null, null, null);
            rowsAffected = 0;

            // Each row is updated on its own, keyed by _id, so rows whose distance is unchanged
            // are not written.
            if (cursor.moveToFirst()){
                int latitudeOffset, longitudeOffset, distanceOffset;
                String vendorID;
                Double currentDistance, newDistance;
                boolean setNewDistance, deleteExistingDistance, updateExistingDistance;

                do {
                    vendorID = cursor.getString(cursor.getColumnIndex("_id"));
                    latitudeOffset = cursor.getColumnIndex("latitude");
                    longitudeOffset = cursor.getColumnIndex("longitude");
                    distanceOffset = cursor.getColumnIndex("distance");

                    if (!cursor.isNull(distanceOffset)){
                        currentDistance = cursor.getDouble(distanceOffset);
                    } else {
                        currentDistance = null;
                    }

                    if ((!cursor.isNull(latitudeOffset)) && (!cursor.isNull(longitudeOffset))){
                        newDistance = distanceTo(cursor.getDouble(latitudeOffset), cursor.getDouble(longitudeOffset));
                        // Negative when the location was cleared since the check above.
                        if (newDistance < 0) newDistance = null;
                    } else {
                        newDistance = null;
                    }

                    /*
                    Store distance as null when unknown. Set distance to new value when currently unknown
                    and location is now known.
                    */
                    deleteExistingDistance = newDistance == null && currentDistance != null;
                    setNewDistance = newDistance != null && currentDistance == null;
                    updateExistingDistance = newDistance != null && currentDistance != null && currentDistance.compareTo(newDistance) != 0;

                    // Worked cases: stored 120.0 and new 150.5 gives an update; stored null and
                    // new 80.0 sets the value; stored 50.0 and new null (no coordinates or no
                    // location) writes null; stored 80.0 and new 80.0 writes nothing.
                    if (setNewDistance || deleteExistingDistance || updateExistingDistance){
                        ContentValues distanceContentValues = new ContentValues();
                        distanceContentValues.put("distance", newDistance);
                        rowsAffected += contentResolver.update(ScheduleContentProvider.VENDORS_CONTENT_URI, distanceContentValues, "_id=?", new String[] {vendorID});
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return rowsAffected > 0;
    }

    /**
     * Builds one "?" per favorite identifier and passes the favorites as the selection arguments,
     * so three favorites give "identifier in(?,?,?)". Returns true when either update changed a
     * row.
     */
    private boolean updateIsVendorFavorite(){
        String[] favorites = getFavorites();

        // One placeholder per favorite identifier
        StringBuilder favoritesPlaceholders = new StringBuilder();
        for (int i=0; i<favorites.length; i++){
            favoritesPlaceholders.append("?");
            if (i < favorites.length - 1){
                favoritesPlaceholders.append(",");
            }
        }

        // Mark all un-favorites as not favorite
        ContentValues unfavoriteVendor = new ContentValues();
        unfavoriteVendor.put("favorite", false);
        // The extra favorite=1 (and favorite=0 below) limits the update to rows whose flag
        // actually changes, so the counts reflect real changes.
        int numberUnfavorites = contentResolver.update(ScheduleContentProvider.VENDORS_CONTENT_URI, unfavoriteVendor, "identifier not in(" + favoritesPlaceholders.toString() + ") and favorite=1", favorites);

        // Mark all favorites as isFavorite
        ContentValues favoriteVendor = new ContentValues();
        favoriteVendor.put("favorite", true);
        int numberFavorites = contentResolver.update(ScheduleContentProvider.VENDORS_CONTENT_URI, favoriteVendor, "identifier in(" + favoritesPlaceholders.toString() + ") and favorite=0", favorites);

        return numberUnfavorites  > 0 || numberFavorites > 0;
    }

    /**
     * Reads the IDs of the vendors reported open by the open-vendors URI and writes them straight
     * into the selection as a CSV list, so IDs 4 and 9 give "_id in(4,9)". The open and closed
     * flags are always written as an opposite pair. Only rows whose pair actually flips are
     * updated, and the method returns true if any row flipped.
     */
    private boolean updateIsVendorOpenOrClosed(){
        // Retrieve open vendors
        Cursor cursor = contentResolver.query(ScheduleContentProvider.OPEN_VENDORS_CONTENT_URI,
                new String[] {"vendor"}, null, null, null);

        // Collect the IDs of open vendors
        ArrayList<Integer> openVendors = new ArrayList<Integer>();
        // The projection has a single column, so the vendor ID is always at index 0.
        int firstColumn = 0;

        if (cursor.moveToFirst()) {
            do {
                openVendors.add(cursor.getInt(firstColumn));
            } while(cursor.moveToNext());
        }
        cursor.close();

        // Prepare the update parameters
        ContentValues openContentValues = new ContentValues();
        openContentValues.put("open", true);
        openContentValues.put("closed", false);
        String openVendorsAsCSV = TextUtils.join(",", openVendors);

        // Mark all open vendors as 'open'
        int numberOpen = contentResolver.update(ScheduleContentProvider.VENDORS_CONTENT_URI,
                openContentValues,
                "_id in("+openVendorsAsCSV+")" + " and open=0 and closed=1",
                null);

        // Prepare the update parameters
        ContentValues closedContentValues = new ContentValues();
        closedContentValues.put("open", false);
        closedContentValues.put("closed", true);

        // Mark all closed vendors as closed
        int numberClosed = contentResolver.update(ScheduleContentProvider.VENDORS_CONTENT_URI,
                closedContentValues,
                "_id not in("+openVendorsAsCSV+")" + " and open=1 and closed=0",
                null);

        return numberOpen  > 0 || numberClosed > 0;
    }

    /**
     * Builds a single batch: it first deletes all openings and vendors, then adds each vendor's
     * insert followed by inserts for that vendor's openings, and applies everything with one
     * applyBatch call. The last-update time is saved only after applyBatch returns, so any
     * exception leaves it unchanged.
     */
    private void downloadSchedule() throws
            MalformedURLException,
            IOException,
            JSONException,
            RemoteException,
            OperationApplicationException
    {
        long t1 = SystemClock.elapsedRealtime();

        JSONObject JSONData = this.downloadScheduleDataFromInternet();

        Log.e(TAG, "Time downloading from Internet: " + (SystemClock.elapsedRealtime() - t1) +"ms");

        // On a non-200 response nothing is written, the timestamp stays unchanged and the stored
        // rows are refreshed.
        if (JSONData == null){
            this.refreshExistingData();
            return;
        }
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        String[] favorites;

        long t2 = SystemClock.elapsedRealtime();

        // Delete all openings and vendors
        batch.add(ContentProviderOperation.newDelete(ScheduleContentProvider.ALL_OPENINGS_CONTENT_URI).build());
        batch.add(ContentProviderOperation.newDelete(ScheduleContentProvider.VENDORS_CONTENT_URI).build());

        /* Retrieve set of favorite vendors */
        favorites = getFavorites();

        // Walk through JSON objects
        int vendorNumber;
        int openingNumber;
        JSONObject vendorDataJSON, openingJSON;
        JSONArray openingsJSONArray;
        Iterator<String> vendorsIterator;
        ContentValues vendorContentValues, openingContentValues;

        JSONObject vendorsJSON = JSONData.getJSONObject("vendors");
        vendorsIterator = vendorsJSON.keys();

        while (vendorsIterator.hasNext()){
            vendorDataJSON = vendorsJSON.getJSONObject(vendorsIterator.next());

            vendorContentValues = vendorContentValuesFromJSONObject(vendorDataJSON, favorites);

            batch.add(
                    ContentProviderOperation.newInsert(ScheduleContentProvider.VENDORS_CONTENT_URI).
                         withValues(vendorContentValues).
                         build()
            );

            openingsJSONArray = vendorDataJSON.getJSONArray("open");

            // The index of the vendor insert just added; withValueBackReference fills each
            // opening's vendor column with the ID that insert produced. Example: deletes at 0 and
            // 1, the first vendor at 2 with three openings at 3 to 5, and the next vendor at 6.
            vendorNumber = batch.size() - 1;
            for (openingNumber = 0; openingNumber < openingsJSONArray.length(); openingNumber++){
                openingJSON = openingsJSONArray.getJSONObject(openingNumber);
                openingContentValues = openingContentValuesFromJSONObject(openingJSON);

                batch.add(ContentProviderOperation.newInsert(ScheduleContentProvider.ALL_OPENINGS_CONTENT_URI)
                        .withValues(openingContentValues)
                        .withValueBackReference("vendor", vendorNumber)
                        .build());
            }
        }


        ContentResolver resolver = getContentResolver();
        resolver.applyBatch(ScheduleContentProvider.CONTENT_AUTHORITY, batch);
        getContentResolver().notifyChange(ScheduleContentProvider.VENDORS_CONTENT_URI, null);

        Log.e(TAG, "Time updating database: " + (SystemClock.elapsedRealtime() - t2)+"ms");

        // Only this timestamp makes the cached schedule fresh; commit writes it synchronously on
        // this worker thread.
        this.prefsEditor.putLong(Constants.KEY_SCHEDULE_LAST_UPDATE_TIME, System.currentTimeMillis());
        this.prefsEditor.commit();

    }

    /**
     * start, end, latitude, longitude and display are required, and a missing one throws
     * JSONException, which fails the whole download; special is copied only when present.
     */
    private ContentValues openingContentValuesFromJSONObject(JSONObject openingJSON) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("start", openingJSON.getLong("start"));
        values.put("end", openingJSON.getLong("end"));
        values.put("latitude", openingJSON.getDouble("latitude"));
        values.put("longitude", openingJSON.getDouble("longitude"));
        values.put("display", openingJSON.getString("display"));
        if (openingJSON.has("special")){
            values.put("special", openingJSON.getString("special"));
        }
        return values;
    }

    /**
     * The favorite flag is matched case-insensitively against the identifiers from getFavorites.
     * The first opening's time and coordinates are copied onto the vendor row for convenience.
     */
    private ContentValues vendorContentValuesFromJSONObject(
            JSONObject vendorDataJSON,
            String[] favorites
    ) throws JSONException {
        /* Insert the vendor data */
        boolean isFavorite=false;
        String identifier = vendorDataJSON.getString("identifier");

        /* Determine if this vendor is a marked favorite */
        int i;
        for (i=0; i<favorites.length; i++){
            if (favorites[i].equalsIgnoreCase(identifier)){
                isFavorite = true;
                break;
            }
        }

        String name = vendorDataJSON.getString("name");
        String description = vendorDataJSON.getString("description");
        int rating = vendorDataJSON.getInt("rating");
        String url = vendorDataJSON.getString("url");
        String phone = vendorDataJSON.getString("phone");
        String email = vendorDataJSON.getString("email");
        String twitter = vendorDataJSON.getString("twitter");

        ContentValues values = new ContentValues();
        values.put("identifier", identifier);
        values.put("name", name);
        values.put("description", description);
        values.put("rating", rating);
        values.put("url", url);
        values.put("phone", phone);
        values.put("email", email);
        values.put("twitter", twitter);
        values.put("favorite", isFavorite);

        /* Include next schedule details for convenience */
        double latitude;
        double longitude;
        long startTime;
        long endTime;
        double distanceTo;
        JSONArray openingsJSONArray = vendorDataJSON.getJSONArray("open");
        // A vendor with no openings gets no start, end, coordinates or distance, and ends up with
        // open false and closed true.
        if (openingsJSONArray.length() > 0){
            JSONObject openingDataJSON = openingsJSONArray.getJSONObject(0);
            latitude = openingDataJSON.getDouble("latitude");
            longitude = openingDataJSON.getDouble("longitude");
            distanceTo = distanceTo(latitude, longitude);
            startTime = openingDataJSON.getLong("start");
            endTime = openingDataJSON.getLong("end");

            values.put("start", startTime);
            values.put("end", endTime);
            values.put("latitude", latitude);
            values.put("longitude", longitude);

            // A negative value is the no-location sentinel from distanceTo, so the distance column
            // is left unset.
            if (distanceTo >= 0){
                values.put("distance", distanceTo);
            }
        }
        values.put("open", isOpenNow(openingsJSONArray));
        values.put("closed", ! isOpenNow(openingsJSONArray));
        return values;
    }

    /**
     * Requests the URL held in the schedule_download_url resource. Any status other than 200 is
     * logged, and the method disconnects and returns null, which the caller handles by refreshing
     * the stored rows. A 200 body is read line by line and parsed as one JSON object.
     */
    private JSONObject downloadScheduleDataFromInternet() throws
            IOException,
            JSONException
    {
        // Try to connect
        HttpURLConnection client = (HttpURLConnection) this.getURLConnection(getResources().getText(R.string.schedule_download_url).toString());

        // If 200, read data
        int responseCode = client.getResponseCode();

        if (responseCode != HttpURLConnection.HTTP_OK){
            Log.e(TAG, responseCode+": "+client.getResponseMessage());
            client.disconnect();
            return null;
        }

        InputStream content = client.getInputStream();

        StringBuilder responseBody = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(content));

        try {
            String line = reader.readLine();
            while (line != null){
                // readLine strips the line terminators, so the lines are concatenated without
                // newlines before parsing.
                responseBody.append(line);
                line = reader.readLine();
            }
        } finally {
            // Runs even if reading throws, so the reader and the connection are released on every
            // path after the stream is opened.
            reader.close();
            client.disconnect();
        }
        // A body that is not a JSON object throws JSONException here, after the connection is
        // already closed.
        return new JSONObject(responseBody.toString());
    }
}

/*
 * On create, the activity counts launches (at most one per threshold period), asks for fine
 * location if it is not granted, and builds the detail layout and the openings controller. It then
 * starts a cursor loader for the vendor. Each delivered row fills the layout, hands the vendor's
 * name and _id to the controller, and records a show event when the name changes. Resume and pause
 * keep a foreground flag and the last interaction time in shared preferences. Each resume passes
 * the last GPS fix to the download service and then starts it.
 */
package com.jallerel.streetfood.shared.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.misc.Constants;
import com.jallerel.streetfood.shared.misc.SharedPreferenceSaver;
import com.jallerel.streetfood.shared.services.ActivityUploadService;
import com.jallerel.streetfood.shared.services.ScheduleDownloadService;
import com.jallerel.streetfood.shared.ui.controllers.VendorDetailOpeningsController;
import com.jallerel.streetfood.shared.ui.fragments.ShowLocationFragment;
import com.jallerel.streetfood.shared.ui.layouts.VendorDetailLayout;
import com.jallerel.streetfood.shared.utils.PermissionUtils;

/**
 * The launcher: shows the vendor whose _id is the int extra "vendor", or the first vendor by name.
 * The detail layout stays hidden while no such vendor is stored, and follows the stored row.
 */
public class VendorDetailActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Read as an int and matched against the vendor's _id column.
     */
    public static final String EXTRA_VENDOR = "vendor";
    /**
     * The openings controller is given this same loader manager, so this id must differ from any
     * id the controller uses.
     */
    private static final int LOADER_VENDOR_DETAIL = 2;
    private static final String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private SharedPreferences prefs;
    private SharedPreferenceSaver sharedPreferenceSaver;
    private VendorDetailLayout vendorDetailLayout;
    private VendorDetailOpeningsController openingsController;
    /**
     * Name of the last vendor recorded as shown. The loader delivers the row again after stored
     * data changes, and this prevents a second show event for the same vendor.
     */
    private String shownVendor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vendor_detail_activity);

        prefs = getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        sharedPreferenceSaver = new SharedPreferenceSaver(this);

        long now = System.currentTimeMillis();
        // Wall-clock gap since the last counted start. With no stored value the gap is the whole
        // epoch time.
        if (now - prefs.getLong(Constants.SHARED_PREFERENCES_LAST_RECORDED_STARTUP, 0) > Constants.RECORD_LAST_STARTUP_IF_TIME_ELAPSED_SINCE_LAST_GREATER_THAN) {
            int launches = prefs.getInt(Constants.SHARED_PREFERENCES_APP_NUMBER_OF_LAUNCHES, 0) + 1;
            // The count and its time are saved in one edit, so the next start measures from this
            // one.
            sharedPreferenceSaver.savePreferences(prefs.edit()
                    .putInt(Constants.SHARED_PREFERENCES_APP_NUMBER_OF_LAUNCHES, launches)
                    .putLong(Constants.SHARED_PREFERENCES_LAST_RECORDED_STARTUP, now), false);
            ActivityUploadService.recordLaunchActivity(this, launches);
        }

        // The answer is not handled here; onResume checks the grant again and reads the GPS fix
        // once it is given.
        if (!PermissionUtils.isGroupPermissionGranted(this, PERMISSIONS_LOCATION)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, Constants.LOCATION_PERMISSIONS_REQUEST);
        }

        vendorDetailLayout = findViewById(R.id.vendor_detail_layout);
        // Stays hidden until onLoadFinished finds a row.
        vendorDetailLayout.setVisibility(View.GONE);
        openingsController = new VendorDetailOpeningsController(this, getSupportLoaderManager(), vendorDetailLayout);
        openingsController.setShowLocationFragment((ShowLocationFragment) getSupportFragmentManager().findFragmentById(R.id.show_location_fragment));

        // initLoader reuses an existing loader with this id, so a recreated activity gets the
        // current cursor instead of a second query.
        getSupportLoaderManager().initLoader(LOADER_VENDOR_DETAIL, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PermissionUtils.isGroupPermissionGranted(this, PERMISSIONS_LOCATION)) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // getLastKnownLocation returns null when no GPS fix is cached; the service is handed
            // that null as well.
            ScheduleDownloadService.setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
        // Uses time since boot, not wall-clock time, so later comparisons against this key must
        // use elapsedRealtime too.
        sharedPreferenceSaver.savePreferences(prefs.edit()
                .putBoolean(Constants.SHARED_PREFERENCES_APP_IN_FOREGROUND, true)
                .putLong(Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION, SystemClock.elapsedRealtime()), false);
        // Started on every resume; the service itself skips downloading while its cached schedule
        // is fresh.
        startService(new Intent(this, ScheduleDownloadService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        sharedPreferenceSaver.savePreferences(prefs.edit().putBoolean(Constants.SHARED_PREFERENCES_APP_IN_FOREGROUND, false), false);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        long now = SystemClock.elapsedRealtime();
        // Writes at most once per threshold period. After a reboot the clock restarts below the
        // stored value, so the difference is negative and nothing is written until onResume stores
        // a new value.
        if (now - prefs.getLong(Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION, 0) > Constants.RECORD_LAST_USER_INTERFACE_INTERACTION_IF_TIME_ELAPSED_SINCE_LAST_GREATER_THAN) {
            sharedPreferenceSaver.savePreferences(prefs.edit().putLong(Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION, now), false);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With no extra, both stay null: all vendors come back in alphabetical order and the first
        // row is shown.
        String selection = null;
        String[] selectionArgs = null;
        if (getIntent().hasExtra(EXTRA_VENDOR)) {
            selection = ScheduleContentProvider.KEY_ID + "=?";
            selectionArgs = new String[] {Integer.toString(getIntent().getIntExtra(EXTRA_VENDOR, 0))};
        }
        // A null projection returns every column, which onLoadFinished reads by name.
        return new CursorLoader(this, ScheduleContentProvider.VENDORS_CONTENT_URI, null, selection, selectionArgs, ScheduleContentProvider.SORT_ALPHABETICAL);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor means no vendors are stored or the requested _id is unknown.
        if (!cursor.moveToFirst()) {
            vendorDetailLayout.setVisibility(View.GONE);
            return;
        }
        String name = column(cursor, ScheduleContentProvider.KEY_NAME);
        String url = column(cursor, ScheduleContentProvider.KEY_URL);
        // Rating comes in as an int; any nonzero favorite value counts as true.
        vendorDetailLayout.setUp(column(cursor, ScheduleContentProvider.KEY_IDENTIFIER), name,
                column(cursor, ScheduleContentProvider.KEY_DESCRIPTION),
                cursor.getInt(cursor.getColumnIndex(ScheduleContentProvider.KEY_RATING)),
                cursor.getInt(cursor.getColumnIndex(ScheduleContentProvider.KEY_FAVORITE)) != 0,
                column(cursor, ScheduleContentProvider.KEY_PHONE), url,
                column(cursor, ScheduleContentProvider.KEY_EMAIL),
                column(cursor, ScheduleContentProvider.KEY_TWITTER), url, this);
        vendorDetailLayout.setVisibility(View.VISIBLE);
        // The controller loads this vendor's openings by _id; the name goes along for display.
        openingsController.loadOpeningsForVendor(name, cursor.getInt(cursor.getColumnIndex(ScheduleContentProvider.KEY_ID)));

        // shownVendor starts null, so the first row always records an event.
        if (!name.equals(shownVendor)) {
            shownVendor = name;
            ActivityUploadService.recordShowVendorActivity(this, name);
        }
    }

    /**
     * The server sends "" for a field that a vendor lacks; the layouts hide a row for null.
     */
    private static String column(Cursor cursor, String key) {
        String value = cursor.getString(cursor.getColumnIndex(key));
        // A SQL NULL also comes back from getString as null, so a missing value and an empty one
        // end the same way.
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * The cursor's values are copied into the layout as strings during onLoadFinished, so there is
     * nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}

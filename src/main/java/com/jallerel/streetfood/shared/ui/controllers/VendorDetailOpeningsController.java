/*
 * Shows a vendor's scheduled openings in up to seven fixed rows of a VendorDetailLayout. The
 * caller must run loadOpeningsForVendor first: it hides the rows, the openings section and the
 * share button, and then starts a cursor load of the vendor's openings from the schedule content
 * provider. onLoadFinished fills one row per cursor row, in cursor order, or shows the
 * empty-schedule text. It then reveals the openings section, the share button and the report
 * button. A ShowLocationFragment, if set before the load finishes, receives the map-button taps
 * for each row.
 */
package com.jallerel.streetfood.shared.ui.controllers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.ui.fragments.ShowLocationFragment;
import com.jallerel.streetfood.shared.ui.layouts.VendorDetailLayout;
import com.jallerel.streetfood.shared.ui.layouts.VendorOpeningLayout;

public class VendorDetailOpeningsController implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Seven row views, so at most seven openings are ever shown; later cursor rows are ignored.
     */
    private static final int[] openingResourceIDs = {R.id.opening_0, R.id.opening_1, R.id.opening_2, R.id.opening_3, R.id.opening_4, R.id.opening_5, R.id.opening_6};

    /**
     * Loader id, so the same loader is reused across calls for different vendors.
     */
    private static final int LOADER_VENDOR = 1;

    private Context context;
    private LoaderManager loaderManager;
    private VendorDetailLayout vendorDetailLayout;
    private ShowLocationFragment showLocationFragment;

    public VendorDetailOpeningsController(Context context, LoaderManager loaderManager, VendorDetailLayout vendorDetailLayout) {
        this.context = context;
        this.loaderManager = loaderManager;
        this.vendorDetailLayout = vendorDetailLayout;
    }

    public void setShowLocationFragment(ShowLocationFragment showLocationFragment) {
        this.showLocationFragment = showLocationFragment;
    }

    /**
     * Every row starts hidden, so rows left from a previous vendor do not linger when the new
     * vendor has fewer openings.
     */
    public void loadOpeningsForVendor(String name, int vendorId) {
        for (int i = 0; i < openingResourceIDs.length; i++) {
            vendorDetailLayout.findViewById(openingResourceIDs[i]).setVisibility(View.GONE);
        }

        vendorDetailLayout.findViewById(R.id.openings).setVisibility(View.GONE);

        vendorDetailLayout.findViewById(R.id.share).setVisibility(View.GONE);

        TextView emptyScheduleTextView = vendorDetailLayout.findViewById(R.id.empty_schedule);
        // The empty text is prepared now but stays hidden until onLoadFinished finds no rows.
        String emptyScheduleText = name + " " + context.getResources().getString(R.string.empty_schedule);
        emptyScheduleTextView.setText(emptyScheduleText);
        emptyScheduleTextView.setVisibility(View.GONE);

        Bundle bundle = new Bundle();
        bundle.putInt("vendor", vendorId);

        // initLoader would reuse an existing loader and keep its old vendor argument, so an
        // existing loader is restarted to pick up the new bundle.
        Loader<Cursor> loader = loaderManager.getLoader(LOADER_VENDOR);

        if (loader != null) {
            loaderManager.restartLoader(LOADER_VENDOR, bundle, this);
        } else {
            loaderManager.initLoader(LOADER_VENDOR, bundle, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than LOADER_VENDOR gets a null loader.
        Loader<Cursor> loader = null;

        if (id == LOADER_VENDOR) {
            String vendorId = Integer.toString(args.getInt("vendor"));
            // Builds the vendors URI plus the vendor id plus "openings", e.g. vendor 42 gives
            // VENDORS_CONTENT_URI/42/openings.
            Uri uri = Uri.withAppendedPath(ScheduleContentProvider.VENDORS_CONTENT_URI, vendorId);
            uri = Uri.withAppendedPath(uri, "openings");
            String[] projection = {"vendor", "start", "end", "latitude", "longitude", "display", "special"};
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = null;
            loader = new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_VENDOR) {
            if (cursor.moveToFirst()) {
                int i = 0;

                do {
                    long start = cursor.getLong(cursor.getColumnIndex("start"));
                    long end = cursor.getLong(cursor.getColumnIndex("end"));
                    final String display = cursor.getString(cursor.getColumnIndex("display"));
                    final double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    final double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    String special = cursor.getString(cursor.getColumnIndex("special"));

                    // i picks the row; it only grows while it is under seven, so the index stays
                    // in range.
                    VendorOpeningLayout vendorOpeningLayout = vendorDetailLayout.findViewById(openingResourceIDs[i]);
                    vendorOpeningLayout.setTimeRange(start, end);
                    vendorOpeningLayout.setAddress(display);
                    vendorOpeningLayout.setSpecial(special);
                    vendorOpeningLayout.setVisibility(View.VISIBLE);

                    // The listener is attached only when a fragment was set before the load
                    // finished; the captured display, latitude and longitude belong to this row.
                    if (showLocationFragment != null) {
                        vendorOpeningLayout.findViewById(R.id.show_map_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showLocationFragment.onShowLocation(display, latitude, longitude);
                            }
                        });
                    }

                    View separatorView = vendorOpeningLayout.findViewById(R.id.separator);
                    // Every filled row shows its separator, and the last filled row hides it again
                    // below.
                    separatorView.setVisibility(View.VISIBLE);

                    // i is increased before moveToNext, and moveToNext runs only while i is under
                    // seven. With three cursor rows, the third pass gives i=3 and moveToNext
                    // returns false, so row 2 loses its separator. With nine rows, the loop stops
                    // after row 6 at i=7 without advancing the cursor.
                    if (++i < openingResourceIDs.length && cursor.moveToNext()) {
                        // Place horizontal rule after opening entry.
                    } else {
                        separatorView.setVisibility(View.GONE);
                        break;
                    }
                } while (true);
            } else {
                TextView emptyScheduleTextView = vendorDetailLayout.findViewById(R.id.empty_schedule);
                emptyScheduleTextView.setVisibility(View.VISIBLE);
            }

            // These run in both branches, so the section, share and report buttons appear even for
            // an empty schedule.
            vendorDetailLayout.findViewById(R.id.openings).setVisibility(View.VISIBLE);

            vendorDetailLayout.findViewById(R.id.share).setVisibility(View.VISIBLE);

            vendorDetailLayout.findViewById(R.id.report_inaccurate_schedule).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}

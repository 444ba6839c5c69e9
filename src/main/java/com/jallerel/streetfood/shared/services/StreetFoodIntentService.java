/*
 * Base class for the app's IntentServices that supplies two helpers: a URL connection whose
 * User-Agent header names the app, its version and the Android release, and a lookup of the
 * favorite vendor identifiers stored in the schedule content provider.
 */
package com.jallerel.streetfood.shared.services;

import android.app.IntentService;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public abstract class StreetFoodIntentService extends IntentService {

    private static final String USER_AGENT = "User-Agent";

    public StreetFoodIntentService(String name) {
        super(name);
    }

    /**
     * Returns null if the package cannot be found; string concatenation in getURLConnection then
     * writes the literal "null" as the version.
     */
    private String getApplicationVersionName(){
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e){
            return null;
        }
    }

    protected URLConnection getURLConnection(String toURL) throws IOException {
        URL url = new URL(toURL);
        URLConnection connection = url.openConnection();
        // The format is "<app name>/<version name> Android/<release>".
        String userAgentString = getResources().getText(R.string.app_name).toString() + "/" + getApplicationVersionName() + " Android/" + Build.VERSION.RELEASE;
        connection.setRequestProperty(USER_AGENT, userAgentString);
        return connection;
    }

    /**
     * Collects the first projected column of every favorites row as a string and returns them in
     * the order the provider gives; with no rows it returns an empty array, never null.
     */
    protected String[] getFavorites(){
        ArrayList<String> favoritesArrayList = new ArrayList<String>();
        String[] favorites;

        Cursor cursor = getContentResolver().query(ScheduleContentProvider.FAVORITES_URI, new String[] {"vendor"}, null, null, null);

        int oneColumn = 0;

        if (cursor.moveToFirst()) {
            do {
                favoritesArrayList.add(cursor.getString(oneColumn));
            } while(cursor.moveToNext());
        }

        cursor.close();
        favorites = new String[favoritesArrayList.size()];
        favorites = favoritesArrayList.toArray(favorites);
        return favorites;
    }
}

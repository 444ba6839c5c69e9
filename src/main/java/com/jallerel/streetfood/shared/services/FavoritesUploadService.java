/*
 * Uploads the favorites list to a URL read from resources, doing one full upload per received
 * intent regardless of its contents. The list from getFavorites is joined with commas and posted
 * with an installation id as uid. A non-200 status and any IOException are only logged.
 */
package com.jallerel.streetfood.shared.services;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.misc.Installation;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class FavoritesUploadService extends StreetFoodIntentService {
    protected static String TAG = "FavoritesUploadService";

    public FavoritesUploadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intent extras are ignored; every intent triggers a fresh upload of the whole list.
        uploadFavorites();
    }

    private void uploadFavorites() {
        try {
            doUploadFavorites();
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void doUploadFavorites() throws IOException {
        String serverUrl = getResources().getText(R.string.favorites_upload_url).toString();
        // TextUtils.join turns ["a","b"] into "a,b", and an empty list into an empty string, which
        // sends "favorites=".
        String favoritesListCommaSeparated = TextUtils.join(",", getFavorites());

        URLConnection connection = getURLConnection(serverUrl);
        // Enabling output before getOutputStream gives the request a body, which makes an HTTP
        // connection use POST.
        connection.setDoOutput(true);

        OutputStreamWriter dataOutput = new OutputStreamWriter(connection.getOutputStream());
        dataOutput.write("uid=" + Installation.id(this) + "&favorites=" + favoritesListCommaSeparated);
        // The writer must be closed before the response code is requested, so the body is fully
        // sent.
        dataOutput.close();

        // The cast requires the configured URL to be https.
        HttpsURLConnection httpConnection = (HttpsURLConnection) connection;
        int status = httpConnection.getResponseCode();
        if (status != HttpsURLConnection.HTTP_OK)
            Log.e(TAG, status + ": " + httpConnection.getResponseMessage());
    }
}

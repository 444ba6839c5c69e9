/*
 * Records usage events through three static helpers that each start this service with an activity
 * name and one extra. onHandleIntent posts the event as a form-style body to a URL taken from
 * resources. The body holds uid, activity and a timestamp in seconds, plus a URL-encoded JSON data
 * field chosen by activity name. A non-200 status and the caught exceptions are only logged, so
 * callers never see a failure.
 */
package com.jallerel.streetfood.shared.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.misc.Installation;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUploadService extends StreetFoodIntentService {
    /**
     * TAG serves both as the log tag and as the name passed to the superclass constructor.
     */
    protected static String TAG = "ActivityUploadService";
    public static final String KEY_ACTIVITY = "KEY_ACTIVITY";
    public static final String ACTIVITY_LAUNCH = "LaunchAndroid";
    public static final String ACTIVITY_SHOW_VENDOR = "ShowVendorAndroid";
    public static final String ACTIVITY_SHOW_VENDOR_MAP_CALLOUT = "ShowVendorMapCalloutAndroid";
    /**
     * KEY_COUNT and KEY_VENDOR name both the intent extras and the fields of the JSON data
     * payload.
     */
    public static final String KEY_COUNT = "count";
    public static final String KEY_VENDOR = "vendor";


    public ActivityUploadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            doUploadActivity(intent);
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }


    public static void recordShowVendorMapCalloutActivity(Context context, String vendorName) {
        Intent intent = new Intent(context, ActivityUploadService.class);
        intent.putExtra(KEY_ACTIVITY, ACTIVITY_SHOW_VENDOR_MAP_CALLOUT);
        intent.putExtra(KEY_VENDOR, vendorName);
        // The helpers only enqueue an intent; the network work happens later in onHandleIntent.
        context.startService(intent);
    }

    public static void recordLaunchActivity(Context context, int count) {
        Intent intent = new Intent(context, ActivityUploadService.class);
        intent.putExtra(KEY_ACTIVITY, ACTIVITY_LAUNCH);
        intent.putExtra(KEY_COUNT, count);
        context.startService(intent);
    }

    public static void recordShowVendorActivity(Context context, String vendorName) {
        Intent intent = new Intent(context, ActivityUploadService.class);
        intent.putExtra(KEY_ACTIVITY, ACTIVITY_SHOW_VENDOR);
        intent.putExtra(KEY_VENDOR, vendorName);
        context.startService(intent);
    }

    private void doUploadActivity(Intent intent) throws IOException, JSONException {
        String serverUrl = getResources().getText(R.string.activity_upload_url).toString();
        String activityName = intent.getStringExtra(KEY_ACTIVITY);

        // Integer division drops the milliseconds, so 1700000000999 becomes 1700000000.
        long time = System.currentTimeMillis() / 1000; //time in seconds

        URLConnection connection = getURLConnection(serverUrl);
        // This must be set before getOutputStream; it gives the request a body, which makes an
        // HTTP connection send POST.
        connection.setDoOutput(true);

        OutputStreamWriter dataOutput = new OutputStreamWriter(connection.getOutputStream());
        // The fields are joined as key=value pairs separated by &, for example
        // ...&activity=LaunchAndroid&t=1700000000.
        dataOutput.write("uid=" + Installation.id(this) + "&activity=" + activityName + "&t=" + time);

        if (ACTIVITY_LAUNCH.equals(activityName)) {
            JSONObject json = new JSONObject();
            // A missing count extra sends 0. The JSON {"count":3} is written as
            // %7B%22count%22%3A3%7D.
            json.put(KEY_COUNT, intent.getIntExtra(KEY_COUNT, 0));
            dataOutput.write("&data=" + URLEncoder.encode(json.toString(), "UTF-8"));
        } else if (ACTIVITY_SHOW_VENDOR.equals(activityName) || ACTIVITY_SHOW_VENDOR_MAP_CALLOUT.equals(activityName)) {
            JSONObject json = new JSONObject();
            json.put(KEY_VENDOR, intent.getStringExtra(KEY_VENDOR));
            dataOutput.write("&data=" + URLEncoder.encode(json.toString(), "UTF-8"));
        }

        // Closing flushes the body, and this must happen before the response code is read.
        dataOutput.close();

        // The cast requires the configured URL to be https.
        HttpsURLConnection httpConnection = (HttpsURLConnection) connection;
        // getResponseCode sends the request and waits for the reply.
        int status = httpConnection.getResponseCode();
        if (status != HttpsURLConnection.HTTP_OK)
            Log.e(TAG, status + ": " + httpConnection.getResponseMessage());
    }

}

package com.jallerel.streetfood.shared.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.TestHost;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.misc.Constants;
import com.jallerel.streetfood.shared.services.FavoritesUploadService;
import com.jallerel.streetfood.shared.services.ScheduleDownloadService;
import com.jallerel.streetfood.shared.ui.activities.VendorDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VendorDetailActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VendorDetailActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        ScheduleDownloadService.setLocation(null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // An empty favorites list first, so that the server rates every vendor 0.
        TestHost.runService(FavoritesUploadService.class, new Intent(app, FavoritesUploadService.class));
        TestHost.runService(ScheduleDownloadService.class, new Intent(app, ScheduleDownloadService.class));
    }

    @After
    public void tearDown() throws Exception {
        TestHost.finishLoads();
    }

    private String vendorColumn(String identifier, String column) {
        try (Cursor cursor = app.getContentResolver().query(ScheduleContentProvider.VENDORS_CONTENT_URI, null, "identifier=?", new String[] {identifier}, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(column));
        }
    }

    /** Starts the screen for the vendor with that identifier, or with no extra for null. */
    private ActivityController<VendorDetailActivity> launch(String identifier) throws Exception {
        Intent intent = new Intent(app, VendorDetailActivity.class);
        if (identifier != null) {
            intent.putExtra("vendor", Integer.parseInt(vendorColumn(identifier, "_id")));
        }
        ActivityController<VendorDetailActivity> controller = Robolectric.buildActivity(VendorDetailActivity.class, intent).setup();
        activity = controller.get();
        TestHost.idleUntil(this::isShown);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // The location permission request
        }
        return controller;
    }

    /** True once the vendor and its openings have loaded. */
    private boolean isShown() {
        return view().getVisibility() == View.VISIBLE && view(R.id.report_inaccurate_schedule).getVisibility() == View.VISIBLE;
    }

    /** The view reached through these ids, each inside the one before. */
    private View view(int... ids) {
        View view = activity.findViewById(R.id.vendor_detail_layout);
        for (int id : ids) {
            view = view.findViewById(id);
        }
        return view;
    }

    private String text(int... ids) {
        TextView view = (TextView) view(ids);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Intent click(int... ids) {
        view(ids).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showsTheVendorGivenByItsId() throws Exception {
        launch("tacos");

        assertEquals("Taco Van", text(R.id.name));
        assertEquals("Tacos and burritos", text(R.id.description));
        assertEquals("0", text(R.id.toggle_favorite_layout, R.id.rating));
        assertEquals("Add to favorites", text(R.id.toggle_favorite_layout, R.id.toggle));
        assertEquals("(613) 555-0101", text(R.id.phone, R.id.label));
        assertEquals("https://tacos.example.com", text(R.id.home_page, R.id.label));
        assertEquals("@tacovan", text(R.id.twitter, R.id.label));
        assertEquals("tacos@example.com", text(R.id.email, R.id.label));
        assertEquals(View.GONE, view(R.id.email, R.id.separator).getVisibility());

        assertEquals("Today", text(R.id.opening_0, R.id.day));
        assertTrue(text(R.id.opening_0, R.id.time).startsWith("until "));
        assertEquals(View.VISIBLE, view(R.id.opening_0, R.id.open).getVisibility());
        assertEquals("Parliament Hill", text(R.id.opening_0, R.id.address));
        assertEquals("Two for one", text(R.id.opening_0, R.id.special));
        assertEquals(View.VISIBLE, view(R.id.opening_0, R.id.separator).getVisibility());
        assertEquals("Tomorrow", text(R.id.opening_1, R.id.day));
        assertTrue(text(R.id.opening_1, R.id.time).contains(" - "));
        assertEquals(View.GONE, view(R.id.opening_1, R.id.open).getVisibility());
        assertNull(text(R.id.opening_1, R.id.special));
        assertEquals(View.GONE, view(R.id.opening_1, R.id.separator).getVisibility());
        assertEquals(View.GONE, view(R.id.opening_2).getVisibility());
        assertNull(text(R.id.empty_schedule));
        assertEquals(View.VISIBLE, view(R.id.share).getVisibility());
    }

    @Test
    public void showsTheFirstVendorOnceAScheduleIsStored() throws Exception {
        app.getContentResolver().delete(ScheduleContentProvider.ALL_OPENINGS_CONTENT_URI, null, null);
        app.getContentResolver().delete(ScheduleContentProvider.VENDORS_CONTENT_URI, null, null);
        app.getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit().clear().commit();
        activity = Robolectric.buildActivity(VendorDetailActivity.class).setup().get();
        TestHost.idleUntil(() -> !activity.getSupportLoaderManager().hasRunningLoaders());
        assertEquals(View.GONE, view().getVisibility());

        // The screen's own download fills the provider, and the first vendor by name shows.
        TestHost.runStartedServices();
        TestHost.idleUntil(this::isShown);
        assertEquals("Pastry Stand", text(R.id.name));
        assertEquals("Pastry Stand " + app.getString(R.string.empty_schedule), text(R.id.empty_schedule));
        assertEquals(View.GONE, view(R.id.opening_0).getVisibility());
    }

    @Test
    public void recordsTheLaunchAndTheShownVendor() throws Exception {
        int before = TestHost.SERVER_OUTPUT.size();
        launch("tacos");
        launch("poutine");
        TestHost.runStartedServices();

        // One launch within RECORD_LAST_STARTUP_IF_TIME_ELAPSED_SINCE_LAST_GREATER_THAN.
        TestHost.idleUntil(() -> TestHost.SERVER_OUTPUT.size() >= before + 3);
        String events = String.join("\n", TestHost.SERVER_OUTPUT.subList(before, TestHost.SERVER_OUTPUT.size()));
        assertEquals(3, TestHost.SERVER_OUTPUT.size() - before);
        assertTrue(events, events.contains("activity=LaunchAndroid t=") && events.contains("data={\"count\":1}"));
        assertTrue(events, events.contains("data={\"vendor\":\"Taco Van\"}") && events.contains("data={\"vendor\":\"Poutine Cart\"}"));
        assertEquals(1, app.getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).getInt(Constants.SHARED_PREFERENCES_APP_NUMBER_OF_LAUNCHES, 0));
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
    }

    @Test
    public void togglesTheFavorite() throws Exception {
        launch("tacos");

        view(R.id.toggle_favorite_layout, R.id.button).performClick();

        assertEquals("You and 0 other people count Taco Van as a favorite", text(R.id.toggle_favorite_layout, R.id.label));
        assertEquals("Remove from favorites", text(R.id.toggle_favorite_layout, R.id.toggle));
        assertEquals("1", text(R.id.toggle_favorite_layout, R.id.rating));
        assertEquals(app.getColor(R.color.label_text_color_favorite), ((TextView) view(R.id.toggle_favorite_layout, R.id.star)).getCurrentTextColor());
        assertEquals("1", vendorColumn("tacos", "rating"));
        assertEquals("1", vendorColumn("tacos", "favorite"));

        // The list reaches the server, which rates Taco Van by it in the next download.
        TestHost.runStartedServices();
        app.getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit().clear().commit();
        TestHost.runService(ScheduleDownloadService.class, new Intent(app, ScheduleDownloadService.class));
        assertEquals("1", vendorColumn("tacos", "rating"));

        view(R.id.toggle_favorite_layout, R.id.button).performClick();
        assertEquals("Add to favorites", text(R.id.toggle_favorite_layout, R.id.toggle));
        assertEquals(app.getColor(R.color.label_text_color), ((TextView) view(R.id.toggle_favorite_layout, R.id.star)).getCurrentTextColor());
        assertEquals("0", vendorColumn("tacos", "rating"));
        assertEquals("0", vendorColumn("tacos", "favorite"));
    }

    @Test
    public void startsTheContactActions() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch("tacos");

        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, click(R.id.phone, R.id.button).getAction());
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = click(R.id.phone, R.id.button);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:6135550101", call.getDataString());

        assertEquals("https://tacos.example.com", click(R.id.home_page, R.id.button).getDataString());
        assertEquals("https://mobile.twitter.com/tacovan", click(R.id.twitter, R.id.button).getDataString());
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(app.getPackageManager()).installPackage(twitter);
        Intent profile = click(R.id.twitter, R.id.button);
        assertEquals("com.twitter.android.ProfileActivity", profile.getComponent().getClassName());
        assertEquals("tacovan", profile.getStringExtra("screen_name"));

        Intent email = click(R.id.email, R.id.button).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] {"tacos@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent share = click(R.id.share);
        assertEquals("Share Taco Van", share.getStringExtra(Intent.EXTRA_TITLE));
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shared.getType());
        assertEquals("Taco Van\r\n\r\nTacos and burritos\r\n\r\nhttps://tacos.example.com", shared.getStringExtra(Intent.EXTRA_TEXT));

        Intent report = click(R.id.report_inaccurate_schedule).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Inaccurate Schedule for Taco Van", report.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[] {app.getString(R.string.email_address)}, report.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"tacos@example.com"}, report.getStringArrayExtra(Intent.EXTRA_CC));
    }

    @Test
    public void showsAnOpeningsLocation() throws Exception {
        launch("tacos");

        Intent map = click(R.id.opening_0, R.id.show_map_button);

        assertEquals("Parliament Hill", ((TextView) activity.findViewById(R.id.show_location_fragment).findViewById(R.id.address)).getText().toString());
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:45.4236,-75.7009?q=45.4236%2C-75.7009(Parliament%20Hill)", map.getDataString());
    }

    /**
     * Runs the refresh that the screen started, or else one as its alarm would, and returns the
     * next refresh that it scheduled, or null.
     */
    private ShadowAlarmManager.ScheduledAlarm nextRefresh(boolean startedByScreen) throws Exception {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        if (alarm != null) {
            alarmManager.cancel(alarm.operation);
        }
        long before = SystemClock.elapsedRealtime();
        if (startedByScreen) {
            TestHost.runStartedServices();
        } else {
            TestHost.runService(ScheduleDownloadService.class, new Intent(app, ScheduleDownloadService.class));
        }
        alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        if (alarm != null) {
            long scheduledAt = alarm.getTriggerAtMs() - Constants.SCHEDULE_REFRESH_STATUS_INTERVAL;
            assertTrue(before <= scheduledAt && scheduledAt <= SystemClock.elapsedRealtime());
            assertEquals(ScheduleDownloadService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return alarm;
    }

    @Test
    public void refreshesWhileInTheForegroundAndActive() throws Exception {
        ActivityController<VendorDetailActivity> controller = launch("tacos");
        assertNotNull(nextRefresh(true));

        // Idle for longer than USER_IS_ACTIVE_IF_ELAPSED_SINCE_LAST_USER_INTERFACE_INERACTION_LESS_THAN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertNull(nextRefresh(false));
        activity.onUserInteraction();
        assertNotNull(nextRefresh(false));

        controller.pause();
        assertNull(nextRefresh(false));
        controller.resume();
        assertNotNull(nextRefresh(true));
    }

    @Test
    public void asksForTheLocationAndHandsItToTheDistances() throws Exception {
        Location parliamentHill = new Location(LocationManager.GPS_PROVIDER);
        parliamentHill.setLatitude(45.4236);
        parliamentHill.setLongitude(-75.7009);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, parliamentHill);
        ActivityController<VendorDetailActivity> controller = launch("tacos");
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(Constants.LOCATION_PERMISSIONS_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.pause().resume();
        TestHost.runStartedServices();

        assertEquals(406, Math.round(Double.parseDouble(vendorColumn("shawarma", "distance"))));
    }

    @Test
    public void aVendorWithoutPhoneKeepsItsOtherRowsAndButtons() throws Exception {
        launch("poutine");

        assertEquals(View.GONE, view(R.id.phone).getVisibility());
        assertEquals(View.GONE, view(R.id.twitter).getVisibility());
        assertEquals("https://poutine.example.com", text(R.id.home_page, R.id.label));
        assertEquals("poutine@example.com", text(R.id.email, R.id.label));
        assertEquals(Intent.ACTION_CHOOSER, click(R.id.share).getAction());
        assertEquals(Intent.ACTION_CHOOSER, click(R.id.report_inaccurate_schedule).getAction());
    }

    @Test
    public void moreThanSevenOpeningsFillSevenSlots() throws Exception {
        launch("shawarma");

        assertEquals(View.VISIBLE, view(R.id.opening_6).getVisibility());
        assertEquals(View.GONE, view(R.id.opening_6, R.id.separator).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.opening_5, R.id.separator).getVisibility());
    }
}

package com.jallerel.streetfood.shared;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallerel.streetfood.shared.ui.activities.VendorDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the host's part only. It starts the stand-in server, then the launcher
 * activity with the vendor _id of -Dvendor (or none), runs the services that the app starts, and
 * prints what the screen shows.
 *
 *   mvn -B -q test -Dtest=StartApp [-Dvendor=2]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestHost.startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VendorDetailActivity.class);
        if (System.getProperty("vendor") != null) {
            intent.putExtra("vendor", Integer.parseInt(System.getProperty("vendor")));
        }
        VendorDetailActivity activity = Robolectric.buildActivity(VendorDetailActivity.class, intent).setup().get();
        TestHost.runStartedServices();
        View detail = activity.findViewById(R.id.vendor_detail_layout);
        try {
            TestHost.idleUntil(() -> detail.isShown() && detail.findViewById(R.id.report_inaccurate_schedule).isShown());
        } catch (AssertionError e) {
            System.out.println("No such vendor is stored.");
        }
        TestHost.runStartedServices();

        System.out.println("---- screen ----");
        print(activity.getWindow().getDecorView());
        System.out.println("---- server ----");
        TestHost.SERVER_OUTPUT.forEach(System.out::println);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

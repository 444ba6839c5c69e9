/*
 * Fills the vendor detail view: name, description, favorite toggle, contact rows, and the share
 * and report buttons. Each contact row is set up or hidden, depending on whether its value is
 * null. The separator of the last visible home page, Twitter or email row is hidden, and the
 * contact section is hidden when none of those three is set. The report button is wired here but
 * left hidden until the openings controller shows it after its load.
 */
package com.jallerel.streetfood.shared.ui.layouts;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.ui.listeners.PhoneClickListener;
import com.jallerel.streetfood.shared.ui.listeners.ShareClickListener;
import com.jallerel.streetfood.shared.ui.listeners.ShowTwitterProfileClickListener;
import com.jallerel.streetfood.shared.ui.listeners.ShowWebPageClickListener;

public class VendorDetailLayout extends LinearLayout {
    public VendorDetailLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflator.inflate(R.layout.vendor_detail_layout, this, true);
    }

    /**
     * The phone row is set up only when a phone number exists and the device has telephony, and
     * is hidden otherwise. The other contact rows, share and report buttons are set up for every
     * vendor.
     */
    public void setUp(final String vendor, final String name, final String description, final int favorites, final boolean favorite, final String phone, final String homePage, final String email, final String twitter, final String url, final Activity activity) {
        setTextViewText(R.id.name, name);

        setTextViewText(R.id.description, description);

        VendorToggleFavoriteLayout vendorToggleFavoriteLayout = findViewById(R.id.toggle_favorite_layout);
        vendorToggleFavoriteLayout.setUp(vendor, name, favorites, favorite);

        VendorContactLayout phoneLayout = findViewById(R.id.phone);
        VendorContactLayout homePageLayout = findViewById(R.id.home_page);
        VendorContactLayout twitterLayout = findViewById(R.id.twitter);
        VendorContactLayout emailLayout = findViewById(R.id.email);

        PackageManager packageManager = getContext().getPackageManager();
        boolean isTelephone = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        if (phone != null && isTelephone) {
            phoneLayout.setUp(phone, new PhoneClickListener(activity, phone));
        } else {
            phoneLayout.hide();
        }

        // Only the home page, Twitter and email rows feed this. The checks run in display order,
        // so after the three checks it holds the separator of the last row that was set up.
        View separatorView = null;

        if (null == homePage) {
            homePageLayout.hide();
        } else {
            homePageLayout.setUp(homePage, new ShowWebPageClickListener(homePage));
            separatorView = homePageLayout.getSeparatorView();
        }

        if (null == twitter) {
            twitterLayout.hide();
        } else {
            twitterLayout.setUp("@" + twitter, new ShowTwitterProfileClickListener(twitter));
            separatorView = twitterLayout.getSeparatorView();
        }

        if (null == email) {
            emailLayout.hide();
        } else {
            // The email row opens a ShareClickListener addressed to the vendor's email.
            emailLayout.setUp(email, new ShareClickListener("Contact " + name, null, "Contact from Street Food App", new String[] {email}, null));
            separatorView = emailLayout.getSeparatorView();
        }

        // For example, with a home page and a Twitter handle but no email, separatorView is the
        // Twitter row's. The section shows and the Twitter separator is hidden.
        if (null == separatorView) {
            findViewById(R.id.contact).setVisibility(GONE);
        } else {
            findViewById(R.id.contact).setVisibility(VISIBLE);
            separatorView.setVisibility(GONE);
        }

        // The share listener is attached only when a url exists. The body is name, a blank line,
        // the description, a blank line and the url, joined with CRLF line breaks.
        if (url != null) {
            final String body = name + "\r\n\r\n" + description + "\r\n\r\n" + url;

            findViewById(R.id.share).setOnClickListener(new ShareClickListener("Share " + name, body, name, null, null));
        }

        // Built with the app's address from R.string.email_address in one array and the vendor's
        // email in a second array, or null when the vendor has no email.
        findViewById(R.id.report_inaccurate_schedule).setOnClickListener(new ShareClickListener("Report Inaccurate Schedule for " + name, null, "Inaccurate Schedule for " + name, new String[] {getResources().getString(R.string.email_address)}, email != null ? new String[] {email} : null));

        // Kept hidden until VendorDetailOpeningsController.onLoadFinished makes it visible.
        findViewById(R.id.report_inaccurate_schedule).setVisibility(GONE);
    }

    /**
     * Null text collapses the view, so missing name or description leaves no gap.
     */
    private void setTextViewText(int resourceId, String text) {
        TextView textView = findViewById(resourceId);
        textView.setText(text);
        textView.setVisibility((null == text) ? View.GONE : View.VISIBLE);
    }
}

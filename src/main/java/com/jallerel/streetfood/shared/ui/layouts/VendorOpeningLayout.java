/*
 * One opening row, inflated from vendor_opening_layout. The controller calls its setters per
 * cursor row. setTimeRange turns start and end values into day and time text, in the time zone
 * named by a string resource. It also shows an "open" marker when OpeningTimeRange reports the
 * opening as current. The special note is hidden when it is absent.
 */
package com.jallerel.streetfood.shared.ui.layouts;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.misc.OpeningTimeRange;

public class VendorOpeningLayout extends LinearLayout {
    public VendorOpeningLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflator.inflate(R.layout.vendor_opening_layout, this, true);
    }

    /**
     * Start and end are passed unchanged to OpeningTimeRange with the resource time zone, and that
     * class supplies the open check and both display strings.
     */
    public void setTimeRange(long start, long end) {
        Resources resources = getContext().getResources();
        String timezone = resources.getString(R.string.timezone);

        OpeningTimeRange openingTimeRange = new OpeningTimeRange(timezone, start, end);

        int visibility = openingTimeRange.isOpen() ? View.VISIBLE : View.GONE;
        findViewById(R.id.open).setVisibility(visibility);

        ((TextView) findViewById(R.id.day)).setText(openingTimeRange.toFriendlyDay());
        ((TextView) findViewById(R.id.time)).setText(openingTimeRange.toFriendlyTime());
    }

    /**
     * The address text is set directly, with no null handling here.
     */
    public void setAddress(String address) {
        ((TextView) findViewById(R.id.address)).setText(address);
    }

    /**
     * A null note hides the view, so a row with no special text takes no space.
     */
    public void setSpecial(String special) {
        TextView specialTextView = findViewById(R.id.special);

        if (special == null) {
            specialTextView.setVisibility(View.GONE);
        } else {
            specialTextView.setVisibility(View.VISIBLE);
            specialTextView.setText(special);
        }
    }
}

/*
 * Compound view inflated from vendor_location_layout; setUp puts an address into its address text.
 */
package com.jallerel.streetfood.shared.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;

public class VendorLocationLayout extends LinearLayout {
    public VendorLocationLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflator.inflate(R.layout.vendor_location_layout, this, true);
    }

    public void setUp(String address) {
        setTextViewText(R.id.address, address);
    }

    /**
     * A null address hides the text view instead of leaving an empty line.
     */
    private void setTextViewText(int resourceId, String text) {
        TextView textView = findViewById(resourceId);
        textView.setText(text);
        textView.setVisibility((null == text) ? View.GONE : View.VISIBLE);
    }
}

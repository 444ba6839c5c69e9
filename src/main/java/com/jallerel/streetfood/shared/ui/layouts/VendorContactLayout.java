/*
 * Single contact row inflated from vendor_contact_layout into this view. setUp fills the label,
 * wires the inner button, and makes the row and its separator visible. hide collapses the whole
 * row. getSeparatorView lets the parent hide the separator of whichever row ends up last.
 */
package com.jallerel.streetfood.shared.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;

public class VendorContactLayout extends LinearLayout {
    public VendorContactLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflator.inflate(R.layout.vendor_contact_layout, this, true);
    }

    public View getSeparatorView() {
        return findViewById(R.id.separator);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setUp(String label, OnClickListener onClickListener) {
        setTextViewText(R.id.label, label);

        View buttonView = findViewById(R.id.button);
        buttonView.setOnClickListener(onClickListener);

        setVisibility(View.VISIBLE);

        // The separator is switched back on at each setUp because the parent may have hidden it
        // when this row was last.
        findViewById(R.id.separator).setVisibility(View.VISIBLE);
    }

    private void setTextViewText(int resourceId, String text) {
        TextView textView = findViewById(resourceId);
        textView.setText(text);
        // A null label hides the text view rather than showing it empty.
        textView.setVisibility((null == text) ? View.GONE : View.VISIBLE);
    }
}

/*
 * Builds a location layout with no address at first. onShowLocation receives an opening's label
 * and coordinates, shows the label in the layout, and sends a geo: URI with a labelled query to
 * whatever app handles ACTION_VIEW.
 */
package com.jallerel.streetfood.shared.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallerel.streetfood.shared.ui.layouts.VendorLocationLayout;

/**
 * Shows an opening's address and opens its place in the device's map app.
 */
public class ShowLocationFragment extends Fragment {
    private VendorLocationLayout vendorLocationLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code, so there is no attribute set.
        vendorLocationLayout = new VendorLocationLayout(inflater.getContext(), null);
        vendorLocationLayout.setUp(null);
        return vendorLocationLayout;
    }

    public void onShowLocation(String display, double latitude, double longitude) {
        vendorLocationLayout.setUp(display);

        // For example geo:45.4,-75.7?q=45.4,-75.7(Parliament Hill)
        String coordinates = latitude + "," + longitude;
        // Coordinates and label go in as one encoded query value, so spaces in the label are
        // percent-encoded.
        Uri uri = Uri.parse("geo:" + coordinates + "?q=" + Uri.encode(coordinates + "(" + display + ")"));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}

/*
 * Favorite toggle for one vendor. setUp draws the label, the count and the star for the given
 * state. Its click handler flips the state, redraws by calling setUp again, and writes the change
 * to the schedule content provider. It then notifies observers of the favorites and vendors URIs
 * and starts FavoritesUploadService.
 */
package com.jallerel.streetfood.shared.ui.layouts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.services.FavoritesUploadService;

public class VendorToggleFavoriteLayout extends LinearLayout {
    public VendorToggleFavoriteLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflator.inflate(R.layout.vendor_toggle_favorite_layout, this, true);
    }

    public void setUp(final String vendor, final String name, final int favorites, final boolean favorite) {
        final TextView label = findViewById(R.id.label);
        final LinearLayout button = findViewById(R.id.button);
        final TextView toggle = button.findViewById(R.id.toggle);
        final TextView rating = button.findViewById(R.id.rating);
        final TextView star = button.findViewById(R.id.star);

        if (favorite) {
            // When favorite, the count includes the current user, so others is one less. For
            // example, favorites=2 gives "one other person", and favorites=5 gives "4 other
            // people".
            int others = favorites - 1;
            String string = (others == 1) ? "one other person" : (others + " other people");
            label.setText("You and " + string + " count " + name + " as a " + getResources().getString(R.string.favorite));
            label.setVisibility(View.VISIBLE);
            toggle.setText(getResources().getString(R.string.remove_from_favorites));
            star.setTextColor(getResources().getColor(R.color.label_text_color_favorite));
            star.setShadowLayer(1.0f, 0.0f, 0.0f, getResources().getColor(R.color.label_shadow_color_favorite));
        } else {
            label.setVisibility(View.GONE);
            toggle.setText(getResources().getString(R.string.add_to_favorites));
            star.setTextColor(getResources().getColor(R.color.label_text_color));
            // Radius 0 removes the glow applied in the favorite branch.
            star.setShadowLayer(0, 0, 0, 0);
        }

        rating.setText(Integer.toString(favorites));

        // Each setUp replaces this listener, so the captured favorite and favorites values always
        // match what is on screen, and the next tap toggles back.
        findViewById(R.id.button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean updatedFavorite = !favorite;
                // The count changes by one locally without a provider read: 7 becomes 8 on adding
                // and 6 on removing.
                int updatedFavorites = updatedFavorite ? (favorites + 1) : (favorites - 1);

                // The view is redrawn before the provider write, so the change shows at once.
                setUp(vendor, name, updatedFavorites, updatedFavorite);

                ContentResolver contentResolver = getContext().getContentResolver();
                Uri uri;

                if (updatedFavorite) {
                    uri = ScheduleContentProvider.FAVORITES_URI;

                    ContentValues values = new ContentValues();
                    values.put("vendor", vendor);
                    // Adding inserts a row keyed by the vendor string into FAVORITES_URI. Removing
                    // deletes FAVORITES_URI/vendor.
                    contentResolver.insert(uri, values);
                    contentResolver.notifyChange(uri, null);
                } else {
                    uri = Uri.withAppendedPath(ScheduleContentProvider.FAVORITES_URI, vendor);

                    contentResolver.delete(uri, null, null);
                    contentResolver.notifyChange(uri, null);
                }

                // The vendors URI is also notified so that views listing vendors, which read
                // favorite state, reload.
                contentResolver.notifyChange(ScheduleContentProvider.VENDORS_CONTENT_URI, null);

                // The upload service is started after each toggle, with no extras.
                Intent favoritesUploadServiceIntent = new Intent(getContext(), FavoritesUploadService.class);
                getContext().startService(favoritesUploadServiceIntent);
            }
        });
    }
}

package com.jallerel.streetfood.ottawa;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.jallerel.streetfood.ottawa.content_providers.OttawaScheduleContentProvider;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;

/**
 * Gives the schedule provider the authority that the manifest registers it under, before any
 * service or screen uses its URIs.
 */
public class OttawaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            ComponentName provider = new ComponentName(this, OttawaScheduleContentProvider.class);
            ScheduleContentProvider.initWithContentAuthority(getPackageManager().getProviderInfo(provider, 0).authority);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

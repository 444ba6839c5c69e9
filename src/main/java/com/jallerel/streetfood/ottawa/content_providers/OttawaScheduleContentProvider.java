/*
 * Concrete, empty subclass; every provider behavior comes from ScheduleContentProvider unchanged.
 */
package com.jallerel.streetfood.ottawa.content_providers;

import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;

public class OttawaScheduleContentProvider extends ScheduleContentProvider {
    
}

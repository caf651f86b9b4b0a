/*
 * Lists the chart kinds, each tied to a locale key, and getLocaleName turns that key into display
 * text for the given locale through the international provider from ProviderFactory.
 */
package com.solberix.plugin.conversation.type;

import com.solberix.common.api.provider.ProviderFactory;

import java.util.Locale;

public enum ChartType {
    GROUP_TABLE("Widget_Meta_Data_Group_Widget"),
    KPI("Widget_Meta_Data_KPI_Card"),
    SERIES_LINE("Widget_Meta_Data_Series_Line"),
    SLICE_LINE("Widget_Meta_Data_Slice_Line"),
    SERIES_COLUMN("Widget_Meta_Data_Series_Column"),
    SLICE_COLUMN("Widget_Meta_Data_Slice_Column"),
    PIE("Widget_Meta_Data_Pie"),
    POINT("Widget_Meta_Data_Point"),
    DETAIL_TABLE("Widget_Meta_Data_Detail_Widget");

    /**
     * Key looked up on every getLocaleName call; the display text itself is never stored here.
     */
    private String localeKey;

    ChartType(String localeKey) {
        this.localeKey = localeKey;
    }

    public String getLocaleName(Locale locale) {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, localeKey);
    }
}

/*
 * Maps an internal chart-type code to a localized display label for dashboard widgets. A single
 * static method switches on the exact code string. For each recognised code, it asks the
 * international provider from ProviderFactory.INSTANCE for the text under a matching
 * Widget_Meta_Data_ key. Any other code falls back to the generic chart-widget key. No state is
 * kept between calls.
 */
package com.solberix.plugin.chat.dashboard.utils;

/**
 * Has no fields and only a static method, so callers use it without creating an instance.
 */
public class ChartTypeTranslator {
    /**
     * Looks the provider up again on every call instead of caching it, so the label follows
     * whatever the provider returns at that moment. The input is never trimmed or lower-cased, so
     * the caller must pass the code exactly as spelled in the cases.
     */
    public static String convertChartType(String chartType) {
        // A Java string switch matches with equals, so matching is exact and case-sensitive, and a
        // null chartType throws NullPointerException before any case is tried. For example, "pie"
        // returns the Widget_Meta_Data_Pie text, while "Pie" or " pie" reaches the default branch.
        switch (chartType) {
            // Each case returns directly, so no branch falls through to the next, and the order of
            // the cases does not change any result.
            case "custom":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Custom_Chart");
            case "kpiCard":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_KPI_Card");
            // The column variants each resolve to their own key, and the line variants below do
            // the same, so adding a variant needs both a case and a matching key.
            case "sliceColumn":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Slice_Column");
            case "stackColumn":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Stack_Column");
            case "seriesColumn":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Series_Column");
            case "compareColumn":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Compare_Column");
            case "waterFall":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Water_Fall");
            case "sliceLine":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Slice_Line");
            case "seriesLine":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Series_Line");
            case "radar":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Radar");
            case "rangeArea":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Range_Area");
            case "gauge":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Gauge");
            case "pie":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Pie");
            case "rose":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Rose");
            case "multiPie":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Multi_Pie");
            case "point":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Point");
            case "bubble":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Bubble");
            case "areaMap":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Area_Map");
            case "pointMap":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Point_Map");
            case "lineMap":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Line_Map");
            // "heatMap" and "heat" are separate codes with separate keys; neither matches the
            // other as a prefix.
            case "heatMap":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Heat_Map");
            case "heat":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Heat");
            case "table":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Table");
            case "mini":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Mini");
            case "rectTree":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Rect_Tree");
            case "wordCloud":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Word_Cloud");
            case "funnel":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Funnel");
            case "box":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Box");
            case "sankey":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Sankey");
            // The two integration codes use snake_case, unlike the camelCase codes above, and must
            // be passed in that exact form.
            case "echarts_integration":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Echarts_Integration");
            case "geovisearch_integration":
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Geovisearch_Integration");
            // Catches every unmatched code, including the empty string and misspelled or newer
            // codes. It returns the generic chart-widget label rather than throwing here.
            default:
                return com.solberix.common.api.provider.ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                        "Widget_Meta_Data_Chart_Widget");
        }
    }}

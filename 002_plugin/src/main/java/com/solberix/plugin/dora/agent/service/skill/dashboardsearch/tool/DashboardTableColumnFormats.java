/*
 * Builds number formats for each column of a dashboard table widget. It turns the widget's measure
 * settings, the header text and sample values into small maps that describe decimals, unit suffix,
 * scale and digit grouping. The constructor walks the columns in header order and picks a settings
 * bean for each one: first by dimension id, then by field id, then from the dimension itself. It
 * then decides whether the column is numeric and hands both results to a ColumnFormat.
 * ColumnFormat applies the configured format first, then corrects it against displayed and raw
 * values when both are given. The static factories differ only in which input lists they pass;
 * displayHeaders and toList read the finished columns.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.DimensionSettingsBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.conversation.type.NumberUnit;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DashboardTableColumnFormats {
    /**
     * Holds one entry per header, in header order, including non-numeric columns; toList drops
     * those later but displayHeaders keeps them.
     */
    private final List<ColumnFormat> columns = new ArrayList<ColumnFormat>();

    /**
     * Upper bound on decimals for a numeric column with no configured format; it is emitted as
     * max_decimal_places rather than as a fixed count.
     */
    private static final int DEFAULT_DECIMAL_PLACES = 2;
    /**
     * Number levels tried, in this order, when an auto-level setting reads its unit from the
     * header; the first level whose localized suffix matches wins.
     */
    private static final int[] AUTO_NUM_LEVELS = {6, 2, 3, 4};
    /**
     * Optional sign, digits, optional fraction and exponent. A bare fraction such as .5 has no
     * leading digit, so matches() rejects it and find() only picks up 5.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?");

    private DashboardTableColumnFormats(TableWidgetBean widgetBean, List<String> dIds,
                                        List<String> fieldIds,
                                        List<String> headers,
                                        List<String> resolvedHeaders,
                                        List<List<Object>> displayColumns,
                                        List<List<Object>> rawColumns,
                                        List<String> fieldTypes,
                                        Locale locale) {
        // Both lookups may hold several candidate settings per key. A list of one is treated as
        // reliable; a longer list must be narrowed by the header text.
        Map<String, List<DimensionSettingsBean>> settingsByDid = resolveSettingsByDid(widgetBean);
        Map<String, List<DimensionSettingsBean>> settingsByFieldId = resolveSettingsByFieldId(widgetBean);
        // Headers drive the column count: a null headers list gives no columns, and shorter
        // optional lists yield null for the missing positions.
        int columnCount = size(headers);
        int matchedSettingsCount = 0;
        for (int i = 0; i < columnCount; i++) {
            String dId = stringValueAt(dIds, i);
            String fieldId = stringValueAt(fieldIds, i);
            String resolvedHeader = stringValueAt(resolvedHeaders, i);
            ColumnFormat column = new ColumnFormat(headers.get(i));
            List<DimensionSettingsBean> didSettings = settingsByDid.get(dId);
            DimensionSettingsBean settings = chooseSettings(didSettings, resolvedHeader, locale);
            // chooseSettings returns null for a null list, so a non-null result guarantees
            // didSettings is non-null here. Settings are reliable only when the key had exactly
            // one candidate; a pick made by header matching among several is not.
            boolean reliableSettings = settings != null && didSettings.size() == 1;
            List<DimensionSettingsBean> fieldIdSettings = settingsByFieldId.get(fieldId);
            if (settings == null) {
                settings = chooseSettings(fieldIdSettings, resolvedHeader, locale);
                reliableSettings = settings != null && fieldIdSettings != null && fieldIdSettings.size() == 1;
            }
            // Last resort is the settings stored on the dimension itself, which count as reliable.
            if (settings == null) {
                settings = dimensionSettings(widgetBean, dId);
                reliableSettings = settings != null;
            }
            // True only when the settings were picked by header among several candidates; this
            // later lets observed values override decimals and grouping.
            boolean fallbackSettings = settings != null && !reliableSettings;
            // An explicit field type wins. Only when it is missing or unrecognized does the
            // widget's dimension decide, and even then raw values seen not to be numbers veto it.
            Boolean numericColumn = numericColumn(fieldTypes, i);
            if (numericColumn == null) {
                numericColumn = numericColumn(widgetBean, dId);
                if (Boolean.TRUE.equals(numericColumn)
                        && Boolean.FALSE.equals(observedNumericColumn(objectListAt(rawColumns, i)))) {
                    numericColumn = false;
                }
            }
            // A non-numeric column loses its settings, so apply leaves it non-numeric and toList
            // skips it. A numeric column without settings gets an empty bean so defaults still
            // produce a format. When numeric stays null, the column keeps whatever settings were
            // found.
            if (Boolean.FALSE.equals(numericColumn)) {
                settings = null;
            } else if (Boolean.TRUE.equals(numericColumn) && settings == null) {
                settings = new DimensionSettingsBean();
            }
            if (settings != null) {
                matchedSettingsCount++;
            }
            column.apply(settings, reliableSettings, fallbackSettings, resolvedHeader,
                    objectListAt(displayColumns, i), objectListAt(rawColumns, i), locale);
            columns.add(column);
        }
        // The summary log reuses toList, so it shows exactly the formats a caller will get.
        List<Map<String, Object>> columnFormats = toList();
        FineLoggerFactory.getLogger().info("[DashboardTableColumnFormats] resolved, columnCount={}, settingsByDid={}, settingsByFieldId={}, matchedSettingsCount={}, formatCount={}, displayHeaders={}, columnFormats={}",
                columnCount, settingsByDid.size(), settingsByFieldId.size(), matchedSettingsCount,
                columnFormats.size(), displayHeaders(), columnFormats);
    }

    /**
     * The factory variants differ only in which inputs they supply. Each missing list is passed as
     * null, which the constructor treats as absent for every column.
     */
    static DashboardTableColumnFormats fromHeaders(TableWidgetBean widgetBean, List<String> dIds, List<String> headers, Locale locale) {
        return new DashboardTableColumnFormats(widgetBean, dIds, null, headers, null, null, null, null, locale);
    }

    static DashboardTableColumnFormats fromHeaders(TableWidgetBean widgetBean,
                                                   List<String> dIds,
                                                   List<String> fieldIds,
                                                   List<String> headers,
                                                   Locale locale) {
        return new DashboardTableColumnFormats(widgetBean, dIds, fieldIds, headers, null, null, null, null, locale);
    }

    /**
     * Resolved headers let chooseSettings pick among several candidate settings by the unit text
     * at the end of the header.
     */
    static DashboardTableColumnFormats fromResolvedHeaders(TableWidgetBean widgetBean,
                                                           List<String> dIds,
                                                           List<String> headers,
                                                           List<String> resolvedHeaders,
                                                           Locale locale) {
        return new DashboardTableColumnFormats(widgetBean, dIds, null, headers, resolvedHeaders, null, null, null, locale);
    }

    static DashboardTableColumnFormats fromResolvedHeaders(TableWidgetBean widgetBean,
                                                           List<String> dIds,
                                                           List<String> fieldIds,
                                                           List<String> headers,
                                                           List<String> resolvedHeaders,
                                                           Locale locale) {
        return new DashboardTableColumnFormats(widgetBean, dIds, fieldIds, headers, resolvedHeaders, null, null, null, locale);
    }

    /**
     * Supplying display and raw columns also enables observed-format calibration and the raw-value
     * check that can mark a column non-numeric.
     */
    static DashboardTableColumnFormats fromResolvedValues(TableWidgetBean widgetBean,
                                                          List<String> dIds,
                                                          List<String> fieldIds,
                                                          List<String> headers,
                                                          List<String> resolvedHeaders,
                                                          List<List<Object>> displayColumns,
                                                          List<List<Object>> rawColumns,
                                                          Locale locale) {
        return new DashboardTableColumnFormats(widgetBean, dIds, fieldIds, headers, resolvedHeaders, displayColumns, rawColumns, null, locale);
    }

    /**
     * Field types here override the widget's own numeric check: metric means numeric, dimension or
     * date means not.
     */
    static DashboardTableColumnFormats fromResolvedValues(TableWidgetBean widgetBean,
                                                          List<String> dIds,
                                                          List<String> fieldIds,
                                                          List<String> headers,
                                                          List<String> resolvedHeaders,
                                                          List<List<Object>> displayColumns,
                                                          List<List<Object>> rawColumns,
                                                          List<String> fieldTypes,
                                                          Locale locale) {
        return new DashboardTableColumnFormats(widgetBean, dIds, fieldIds, headers, resolvedHeaders,
                displayColumns, rawColumns, fieldTypes, locale);
    }

    /**
     * Returns one header per column, including non-numeric ones. A wrapped unit is removed when
     * the column's format already applies that unit by scaling.
     */
    List<String> displayHeaders() {
        List<String> headers = new ArrayList<String>(columns.size());
        for (ColumnFormat column : columns) {
            headers.add(column.displayHeader());
        }
        return headers;
    }

    /**
     * Only numeric columns produce a map, so the result can be shorter than displayHeaders and is
     * matched by its name entry, not by position.
     */
    List<Map<String, Object>> toList() {
        List<Map<String, Object>> formats = new ArrayList<Map<String, Object>>();
        for (ColumnFormat column : columns) {
            Map<String, Object> format = column.toMap();
            if (format != null) {
                formats.add(format);
            }
        }
        return formats;
    }

    /**
     * Maps each dimension id to the settings of the measure whose id equals the dimension's field
     * id. Without dimensions or measures the result is empty, and the constructor falls through to
     * the field-id lookup.
     */
    private static Map<String, List<DimensionSettingsBean>> resolveSettingsByDid(TableWidgetBean widgetBean) {
        if (widgetBean == null || widgetBean.getDimensions() == null || widgetBean.getWidgetMeasures() == null) {
            return Collections.emptyMap();
        }
        Map<String, List<DimensionSettingsBean>> settingsByDid = new LinkedHashMap<String, List<DimensionSettingsBean>>();
        for (WidgetMeasureBean measure : widgetBean.getWidgetMeasures()) {
            if (measure == null || StringUtils.isEmpty(measure.getId())) {
                continue;
            }
            putSettingsForMeasure(settingsByDid, widgetBean.getDimensions(), measure.getId(), collectSettings(measure.getGroup()));
        }
        return settingsByDid;
    }

    /**
     * Keys each measure's settings by measure id and also by the text after its first underscore.
     */
    private static Map<String, List<DimensionSettingsBean>> resolveSettingsByFieldId(TableWidgetBean widgetBean) {
        if (widgetBean == null || widgetBean.getWidgetMeasures() == null) {
            return Collections.emptyMap();
        }
        Map<String, List<DimensionSettingsBean>> settingsByFieldId = new LinkedHashMap<String, List<DimensionSettingsBean>>();
        for (WidgetMeasureBean measure : widgetBean.getWidgetMeasures()) {
            if (measure == null || StringUtils.isEmpty(measure.getId())) {
                continue;
            }
            List<DimensionSettingsBean> settingsList = collectSettings(measure.getGroup());
            for (DimensionSettingsBean settings : settingsList) {
                putSettingsByFieldId(settingsByFieldId, measure.getId(), settings);
            }
        }
        return settingsByFieldId;
    }

    private static DimensionSettingsBean resolveSettings(Map<String, List<DimensionSettingsBean>> settingsByDid,
                                                         Map<String, List<DimensionSettingsBean>> settingsByFieldId,
                                                         String dId,
                                                         String fieldId,
                                                         String resolvedHeader,
                                                         Locale locale) {
        DimensionSettingsBean settings = chooseSettings(settingsByDid.get(dId), resolvedHeader, locale);
        if (settings != null) {
            return settings;
        }
        return chooseSettings(settingsByFieldId.get(fieldId), resolvedHeader, locale);
    }

    /**
     * A measure may back several dimensions; every dimension pointing at it receives all of its
     * settings, de-duplicated per dimension id.
     */
    private static void putSettingsForMeasure(Map<String, List<DimensionSettingsBean>> settingsByDid,
                                              Map<String, WidgetDimensionBean> dimensions,
                                              String measureId,
                                              List<DimensionSettingsBean> settingsList) {
        if (settingsList == null || settingsList.isEmpty()) {
            return;
        }
        for (WidgetDimensionBean dimension : dimensions.values()) {
            if (dimension != null
                    && StringUtils.equals(measureId, dimension.getFieldId())
                    && StringUtils.isNotEmpty(dimension.getId())) {
                for (DimensionSettingsBean settings : settingsList) {
                    putUniqueSettings(settingsByDid, dimension.getId(), settings);
                }
            }
        }
    }

    /**
     * Returns the dimension's own settings bean, or null when the widget, its dimensions, the id
     * or the dimension is missing.
     */
    private static DimensionSettingsBean dimensionSettings(TableWidgetBean widgetBean, String dId) {
        if (widgetBean == null || widgetBean.getDimensions() == null || dId == null) {
            return null;
        }
        WidgetDimensionBean dimension = widgetBean.getDimensions().get(dId);
        return dimension == null ? null : dimension.getSettings();
    }

    /**
     * Returns null rather than false for an unknown dimension, so the caller can tell no
     * information apart from not numeric.
     */
    private static Boolean numericColumn(TableWidgetBean widgetBean, String dId) {
        if (widgetBean == null
                || widgetBean.getDimensions() == null
                || dId == null
                || !widgetBean.getDimensions().containsKey(dId)) {
            return null;
        }
        return DashboardRawValueHelper.isNumericColumn(widgetBean, dId);
    }

    /**
     * Maps a field-type label case-insensitively: metric to true, dimension or date to false,
     * anything else or missing to null.
     */
    private static Boolean numericColumn(List<String> fieldTypes, int index) {
        String fieldType = stringValueAt(fieldTypes, index);
        if (StringUtils.isEmpty(fieldType)) {
            return null;
        }
        if ("metric".equalsIgnoreCase(fieldType)) {
            return true;
        }
        if ("dimension".equalsIgnoreCase(fieldType) || "date".equalsIgnoreCase(fieldType)) {
            return false;
        }
        return null;
    }

    /**
     * Blanks and a lone dash are skipped as empty cells. One non-numeric value makes the result
     * false, all numeric gives true, and a column of only empties gives null. For example, ["12",
     * "-", "abc"] returns false.
     */
    private static Boolean observedNumericColumn(List<Object> rawValues) {
        if (rawValues == null) {
            return null;
        }
        boolean numericObserved = false;
        for (Object value : rawValues) {
            String text = value == null ? null : String.valueOf(value).trim();
            if (StringUtils.isEmpty(text) || "-".equals(text)) {
                continue;
            }
            if (!isNumericValue(value)) {
                return false;
            }
            numericObserved = true;
        }
        return numericObserved ? Boolean.TRUE : null;
    }

    /**
     * Commas are removed before a full-string match, so "1,234.5" counts as numeric while "12%"
     * does not.
     */
    private static boolean isNumericValue(Object value) {
        if (value instanceof Number) {
            return true;
        }
        String text = value == null ? "" : String.valueOf(value).replace(",", "").trim();
        return NUMBER_PATTERN.matcher(text).matches();
    }

    /**
     * Example: for field id "a_b_c" the settings are stored under both "a_b_c" and "b_c", so a
     * column whose field id is only "b_c" finds them too.
     */
    private static void putSettingsByFieldId(Map<String, List<DimensionSettingsBean>> settingsByFieldId,
                                             String fieldId,
                                             DimensionSettingsBean settings) {
        if (StringUtils.isEmpty(fieldId) || settings == null) {
            return;
        }
        putUniqueSettings(settingsByFieldId, fieldId, settings);

        String suffixId = suffixIdAfterUnderscore(fieldId);
        if (StringUtils.isNotEmpty(suffixId)) {
            putUniqueSettings(settingsByFieldId, suffixId, settings);
        }
    }

    /**
     * Appends the settings to the key's list unless an equal bean is already there, keeping
     * insertion order; the list length later decides reliability.
     */
    private static void putUniqueSettings(Map<String, List<DimensionSettingsBean>> settingsByFieldId,
                                           String fieldId,
                                           DimensionSettingsBean settings) {
        List<DimensionSettingsBean> settingsList = settingsByFieldId.get(fieldId);
        if (settingsList == null) {
            settingsList = new ArrayList<DimensionSettingsBean>();
            settingsByFieldId.put(fieldId, settingsList);
        }
        if (!settingsList.contains(settings)) {
            settingsList.add(settings);
        }
    }

    /**
     * A single candidate is taken without checking the header. With several, exactly one distinct
     * bean must match the resolved header. No match gives null, and two distinct matches are
     * logged as ambiguous and also give null.
     */
    private static DimensionSettingsBean chooseSettings(List<DimensionSettingsBean> settingsList,
                                                        String resolvedHeader,
                                                        Locale locale) {
        if (settingsList == null || settingsList.isEmpty()) {
            return null;
        }
        if (settingsList.size() == 1) {
            return settingsList.get(0);
        }

        DimensionSettingsBean matched = null;
        for (DimensionSettingsBean settings : settingsList) {
            if (!matchesResolvedHeader(settings, resolvedHeader, locale)) {
                continue;
            }
            // The identity comparison means the same bean listed again does not count as
            // ambiguity.
            if (matched != null && matched != settings) {
                FineLoggerFactory.getLogger().info("[DashboardTableColumnFormats] ambiguous settings skipped, resolvedHeader={}, settingsCount={}",
                        resolvedHeader, settingsList.size());
                return null;
            }
            matched = settings;
        }
        return matched;
    }

    /**
     * Percent settings match only headers without a trailing wrapped unit, and auto-level settings
     * match when the header unit resolves to a known level. Fixed levels match when the bracketed
     * header unit equals the level suffix plus the custom unit. Levels with a default or missing
     * scale, such as level 1, never match.
     */
    private static boolean matchesResolvedHeader(DimensionSettingsBean settings, String resolvedHeader, Locale locale) {
        if (settings == null) {
            return false;
        }
        if (isPercentStyle(settings)) {
            return StringUtils.isEmpty(trailingWrappedUnit(resolvedHeader));
        }
        if (isAutoNumLevel(settings)) {
            return resolveAutoUnit(resolvedHeader, settings, locale) != null;
        }

        int numLevel = numLevel(settings);
        Double scale = scaleByNumLevel(numLevel);
        String suffix = numLevelSuffix(numLevel, locale) + unit(settings);
        if (scale == null || isDefaultScale(scale) || StringUtils.isEmpty(suffix)) {
            return false;
        }
        return StringUtils.equals(trailingWrappedUnit(resolvedHeader), suffix);
    }

    /**
     * Returns the text after the first underscore, or null when there is none or it is the last
     * character; "a_" gives null.
     */
    private static String suffixIdAfterUnderscore(String fieldId) {
        int index = fieldId == null ? -1 : fieldId.indexOf('_');
        return index >= 0 && index < fieldId.length() - 1 ? fieldId.substring(index + 1) : null;
    }

    /**
     * When a group has calculated entries, their settings replace the group's own; otherwise the
     * group's settings are used. Null groups and null settings are skipped.
     */
    private static List<DimensionSettingsBean> collectSettings(Map<String, FieldGroupMeasuresValue> groupMap) {
        if (groupMap == null) {
            return Collections.emptyList();
        }
        List<DimensionSettingsBean> result = new ArrayList<DimensionSettingsBean>();
        for (FieldGroupMeasuresValue groupValue : groupMap.values()) {
            if (groupValue == null) {
                continue;
            }
            if (groupValue.getCal() != null && !groupValue.getCal().isEmpty()) {
                for (FieldGroupMeasuresValue calValue : groupValue.getCal().values()) {
                    if (calValue != null && calValue.getSettings() != null) {
                        result.add(calValue.getSettings());
                    }
                }
            } else if (groupValue.getSettings() != null) {
                result.add(groupValue.getSettings());
            }
        }
        return result;
    }

    /**
     * Treats a null list or an index past its end as missing, so optional inputs may be absent or
     * shorter than headers.
     */
    private static String stringValueAt(List<String> values, int index) {
        return values == null || index >= values.size() ? null : values.get(index);
    }

    private static List<Object> objectListAt(List<List<Object>> values, int index) {
        return values == null || index >= values.size() ? null : values.get(index);
    }

    private static int size(List<?> values) {
        return values == null ? 0 : values.size();
    }

    /**
     * Mutable format of one column. apply sets it from settings, applyObservedFormat then adjusts
     * it from sample values, and toMap and displayHeader read it.
     */
    private static class ColumnFormat {
        private final String name;
        /**
         * Set only by apply with non-null settings; columns left false produce no map.
         */
        private boolean numeric;
        private boolean decimalConfigured;
        /**
         * Marks the fallback cap of two decimals, which toMap emits as a maximum rather than a
         * fixed count.
         */
        private boolean decimalIsDefault;
        private int decimalPlaces;
        private String suffix = "";
        /**
         * Multiplier from raw to displayed value. Null means none is configured, and the suffix is
         * emitted only with a non-null scale.
         */
        private Double scale;
        /**
         * Null means grouping was never decided; only an explicit false is emitted.
         */
        private Boolean separators;

        private ColumnFormat(String name) {
            this.name = name;
        }

        /**
         * Null settings leave the column non-numeric. Configured decimals are taken first, then
         * the suffix and scale follow the style: percent, auto level read from the header, or
         * fixed level.
         */
        private void apply(DimensionSettingsBean settings,
                            boolean reliableSettings,
                            boolean fallbackSettings,
                            String resolvedHeader,
                            List<Object> displayValues,
                            List<Object> rawValues,
                            Locale locale) {
            if (settings == null) {
                return;
            }
            // A negative value means no decimals are configured, including when the getter throws.
            int formatDecimal = formatDecimal(settings);
            if (formatDecimal >= 0) {
                decimalPlaces = formatDecimal;
                decimalConfigured = true;
            }
            boolean percentStyle = isPercentStyle(settings);
            int numLevel = numLevel(settings);
            String configuredSuffix = percentStyle ? "%" : numLevelSuffix(numLevel, locale) + unit(settings);
            Double configuredScale = percentStyle ? Double.valueOf(100.0) : scaleByNumLevel(numLevel);
            AutoUnit autoUnit = isAutoNumLevel(settings)
                    ? resolveAutoUnit(resolvedHeader, settings, locale) : null;
            // Anything configured counts here: decimals, percent, a suffix, a non-default scale or
            // a resolved auto unit. A bare numeric column falls into the default branch below.
            boolean hasConfiguredFormat = decimalConfigured
                    || percentStyle
                    || StringUtils.isNotEmpty(configuredSuffix)
                    || (configuredScale != null && !isDefaultScale(configuredScale))
                    || autoUnit != null;

            numeric = true;
            separators = numSeparators(settings);
            // With no configured format the column gets at most 2 decimals and leaves scale and
            // suffix unset.
            if (!hasConfiguredFormat) {
                decimalPlaces = DEFAULT_DECIMAL_PLACES;
                decimalConfigured = true;
                decimalIsDefault = true;
            } else if (isPercentStyle(settings)) {
                suffix = "%";
                scale = 100.0;
            } else if (isAutoNumLevel(settings)) {
                if (autoUnit != null) {
                    suffix = autoUnit.suffix;
                    scale = autoUnit.scale;
                }
            } else {
                if (StringUtils.isNotEmpty(configuredSuffix)) {
                    suffix = configuredSuffix;
                }
                if (configuredScale != null) {
                    scale = configuredScale;
                }
            }

            // Runs last so observations can override the configured values.
            applyObservedFormat(displayValues, rawValues, resolvedHeader, reliableSettings, fallbackSettings);
        }

        /**
         * Runs only with both display and raw samples. Percent evidence from values or header
         * forces the % suffix. A configured % without that evidence is kept for reliable settings,
         * but dropped for unreliable ones unless the samples show a scale other than 1.
         */
        private void applyObservedFormat(List<Object> displayValues,
                                          List<Object> rawValues,
                                          String resolvedHeader,
                                          boolean reliableSettings,
                                          boolean fallbackSettings) {
            if (displayValues == null || rawValues == null) {
                return;
            }
            // Observed decimals and grouping replace the current ones only for header-picked
            // settings or under the default decimal cap; otherwise observations can only turn
            // grouping on.
            boolean calibrateObservedFormat = fallbackSettings || decimalIsDefault;
            boolean percentObserved = containsPercent(displayValues) || containsPercent(resolvedHeader);
            Double observedScale = resolveObservedPercentScale(displayValues, rawValues);
            if (percentObserved) {
                suffix = "%";
                if (observedScale != null) {
                    scale = observedScale;
                }
            } else if ("%".equals(suffix)) {
                if (reliableSettings) {
                    if (observedScale != null) {
                        scale = observedScale;
                    }
                } else if (observedScale == null || isDefaultScale(observedScale)) {
                    suffix = "";
                    scale = 1.0;
                } else {
                    scale = observedScale;
                }
            }
            Boolean observedSeparators = displayedSeparators(displayValues);
            if (calibrateObservedFormat && observedSeparators != null) {
                separators = observedSeparators;
            } else if (Boolean.TRUE.equals(observedSeparators)) {
                separators = true;
            }
            // Observed decimals are the maximum shown in any numeric display value. Under the
            // default cap they count only if they reach the cap or the display visibly rounds raw
            // values. Example: raw 3.4 shown as "3" gives 0 with a precision reduction, so
            // decimals drop to 0, whereas raw 3 shown as "3" keeps the cap of 2.
            Integer observedDecimalPlaces = displayedDecimalPlaces(displayValues);
            boolean observedPrecisionApplicable = observedDecimalPlaces != null
                    && (!decimalIsDefault
                            || observedDecimalPlaces >= decimalPlaces
                            || hasObservedPrecisionReduction(displayValues, rawValues, observedDecimalPlaces, scale));
            if (calibrateObservedFormat && observedPrecisionApplicable) {
                decimalPlaces = observedDecimalPlaces;
                decimalConfigured = true;
                // Only header-picked settings turn the value into a fixed count; under the default
                // cap alone it stays a maximum.
                if (fallbackSettings) {
                    decimalIsDefault = false;
                }
            }
        }

        /**
         * Example: a percent column with 1 configured decimal yields name, numeric true,
         * decimal_places 1, suffix % and scale 100.0.
         */
        private Map<String, Object> toMap() {
            if (!numeric) {
                return null;
            }
            Map<String, Object> format = new LinkedHashMap<String, Object>();
            format.put("name", displayHeader());
            format.put("numeric", true);
            if (decimalConfigured) {
                format.put(decimalIsDefault ? "max_decimal_places" : "decimal_places", decimalPlaces);
            }
            // The suffix needs a scale, so a custom unit on a level without a known scale is not
            // emitted.
            if (StringUtils.isNotEmpty(suffix) && scale != null) {
                format.put("suffix", suffix);
            }
            if (scale != null && !isDefaultScale(scale)) {
                format.put("scale", scale);
            }
            if (separators != null && !separators) {
                format.put("separators", false);
            }
            return format;
        }

        /**
         * Removes the unit from the header only when the format already scales values and adds
         * that suffix, so the unit is not shown twice. Example: "Revenue (k)" with suffix k and
         * scale 0.001 becomes "Revenue".
         */
        private String displayHeader() {
            if (scale == null || isDefaultScale(scale) || StringUtils.isEmpty(suffix)) {
                return name;
            }
            String stripped = stripTrailingUnit(name, suffix);
            return stripped == null ? name : stripped;
        }
    }

    /**
     * Compares each numeric display value with its raw value at scale 1 and 100, within half a
     * unit of the displayed last digit. Zero raw values fit both and are skipped, as are pairs
     * fitting neither. Returns a scale only if it fits every comparable pair and the other does
     * not. Example: raw 0.1234 shown as "12.34%" fits only 100.
     */
    private static Double resolveObservedPercentScale(List<Object> displayValues, List<Object> rawValues) {
        int valueCount = Math.min(displayValues.size(), rawValues.size());
        boolean comparableValueObserved = false;
        boolean scaleOnePossible = true;
        boolean scaleHundredPossible = true;
        for (int i = 0; i < valueCount; i++) {
            Double displayValue = parseNumber(displayValues.get(i));
            Double rawValue = parseNumber(rawValues.get(i));
            if (displayValue == null || rawValue == null || Math.abs(rawValue) < 1e-12) {
                continue;
            }
            int decimalPlaces = displayedDecimalPlaces(displayValues.get(i));
            boolean matchesScaleOne = matchesDisplayedValue(rawValue, displayValue, 1.0, decimalPlaces);
            boolean matchesScaleHundred = matchesDisplayedValue(rawValue, displayValue, 100.0, decimalPlaces);
            if (!matchesScaleOne && !matchesScaleHundred) {
                continue;
            }
            comparableValueObserved = true;
            scaleOnePossible = scaleOnePossible && matchesScaleOne;
            scaleHundredPossible = scaleHundredPossible && matchesScaleHundred;
        }
        if (!comparableValueObserved || scaleOnePossible == scaleHundredPossible) {
            return null;
        }
        return scaleOnePossible ? 1.0 : 100.0;
    }

    private static boolean matchesDisplayedValue(double rawValue, double displayValue, double scale, int decimalPlaces) {
        // Half a unit in the last displayed place plus a small epsilon; for 2 decimals the
        // tolerance is 0.005 plus 1e-9.
        double tolerance = 0.5 * Math.pow(10.0, -decimalPlaces) + 1e-9;
        return Math.abs(rawValue * scale - displayValue) <= tolerance;
    }

    /**
     * Uses find, so the first number inside text such as "12.5%" or "$1,200" is parsed. Booleans
     * and text without digits give null.
     */
    private static Double parseNumber(Object value) {
        if (value == null || value instanceof Boolean) {
            return null;
        }
        Matcher matcher = NUMBER_PATTERN.matcher(String.valueOf(value).replace(",", "").trim());
        if (!matcher.find()) {
            return null;
        }
        try {
            return Double.valueOf(matcher.group());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Counts the digits after the point in the mantissa, ignoring any exponent; "1.50e3" gives 2
     * and a value without a number gives 0.
     */
    private static int displayedDecimalPlaces(Object value) {
        if (value == null) {
            return 0;
        }
        Matcher matcher = NUMBER_PATTERN.matcher(String.valueOf(value).replace(",", ""));
        if (!matcher.find()) {
            return 0;
        }
        String number = matcher.group();
        int exponentIndex = Math.max(number.indexOf('e'), number.indexOf('E'));
        String decimal = exponentIndex >= 0 ? number.substring(0, exponentIndex) : number;
        int dotIndex = decimal.indexOf('.');
        return dotIndex < 0 ? 0 : decimal.length() - dotIndex - 1;
    }

    /**
     * Returns the maximum over values that parse as numbers, or null when the list is null or
     * holds none.
     */
    private static Integer displayedDecimalPlaces(List<Object> values) {
        if (values == null) {
            return null;
        }
        Integer decimalPlaces = null;
        for (Object value : values) {
            if (parseNumber(value) == null) {
                continue;
            }
            int currentDecimalPlaces = displayedDecimalPlaces(value);
            decimalPlaces = decimalPlaces == null ? currentDecimalPlaces : Math.max(decimalPlaces, currentDecimalPlaces);
        }
        return decimalPlaces;
    }

    /**
     * True when some scaled raw value has more precision than the given decimals yet still matches
     * its display at that precision, which shows the display rounds.
     */
    private static boolean hasObservedPrecisionReduction(List<Object> displayValues,
                                                          List<Object> rawValues,
                                                          int decimalPlaces,
                                                          Double scale) {
        int valueCount = Math.min(displayValues.size(), rawValues.size());
        double effectiveScale = scale == null ? 1.0 : scale;
        for (int i = 0; i < valueCount; i++) {
            Double displayValue = parseNumber(displayValues.get(i));
            Double rawValue = parseNumber(rawValues.get(i));
            if (displayValue == null || rawValue == null) {
                continue;
            }
            double scaledRawValue = rawValue * effectiveScale;
            if (hasMoreDecimalPrecision(scaledRawValue, decimalPlaces)
                    && matchesDisplayedValue(rawValue, displayValue, effectiveScale, decimalPlaces)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: 1.2345 at 2 decimals shifts to 123.45, which is 0.45 from the nearest integer, so
     * the result is true.
     */
    private static boolean hasMoreDecimalPrecision(double value, int decimalPlaces) {
        double shiftedValue = value * Math.pow(10.0, decimalPlaces);
        return Math.abs(shiftedValue - Math.rint(shiftedValue)) > 1e-9;
    }

    /**
     * Callers pass a non-null list, checked earlier in applyObservedFormat.
     */
    private static boolean containsPercent(List<Object> values) {
        for (Object value : values) {
            if (containsPercent(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsPercent(Object value) {
        return value != null && String.valueOf(value).contains("%");
    }

    /**
     * Any numeric value written with a comma means grouping is on. Otherwise a value of magnitude
     * 1000 or more without commas means off; with only smaller values there is no evidence, and
     * null is returned.
     */
    private static Boolean displayedSeparators(List<Object> values) {
        if (values == null) {
            return null;
        }
        boolean ungroupedLargeNumberObserved = false;
        for (Object value : values) {
            Double numericValue = parseNumber(value);
            if (numericValue == null) {
                continue;
            }
            if (String.valueOf(value).contains(",")) {
                return Boolean.TRUE;
            }
            if (Math.abs(numericValue) >= 1000) {
                ungroupedLargeNumberObserved = true;
            }
        }
        return ungroupedLargeNumberObserved ? Boolean.FALSE : null;
    }

    /**
     * Treats a scale within 1e-12 of 1 as the identity multiplier.
     */
    private static boolean isDefaultScale(double scale) {
        return Math.abs(scale - 1.0) < 1e-12;
    }

    /**
     * Strips a trailing "(unit)" or its full-width bracketed form. Returns null when nothing
     * matches or only the unit would remain, so the caller keeps the original name.
     */
    private static String stripTrailingUnit(String name, String unit) {
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(unit)) {
            return null;
        }
        String trimmed = name.trim();
        for (String wrapped : new String[]{"(" + unit + ")", "（" + unit + "）"}) {
            if (trimmed.endsWith(wrapped)) {
                String head = trimmed.substring(0, trimmed.length() - wrapped.length()).trim();
                if (!head.isEmpty()) {
                    return head;
                }
            }
        }
        return null;
    }

    /**
     * The code treats format style 3 or number level 5 as percent.
     */
    private static boolean isPercentStyle(DimensionSettingsBean settings) {
        return formatStyle(settings) == 3 || numLevel(settings) == 5;
    }

    /**
     * Any NullPointerException, such as one from null settings, falls back to style 1, which is
     * not percent.
     */
    private static int formatStyle(DimensionSettingsBean settings) {
        try {
            return settings.getFormatStyle();
        } catch (NullPointerException e) {
            return 1;
        }
    }

    /**
     * Falls back to -1, which apply reads as no configured decimals.
     */
    private static int formatDecimal(DimensionSettingsBean settings) {
        try {
            return settings.getFormatDecimal();
        } catch (NullPointerException e) {
            return -1;
        }
    }

    /**
     * Falls back to grouping on, which toMap does not emit.
     */
    private static boolean numSeparators(DimensionSettingsBean settings) {
        try {
            return settings.isNumSeparators();
        } catch (NullPointerException e) {
            return true;
        }
    }

    /**
     * Level 0 is the auto level, whose unit is read from the header.
     */
    private static boolean isAutoNumLevel(DimensionSettingsBean settings) {
        return numLevel(settings) == 0;
    }

    /**
     * Falls back to 0, so a missing level is handled as auto.
     */
    private static int numLevel(DimensionSettingsBean settings) {
        try {
            return settings.getNumLevel();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /**
     * Needs a bracketed unit at the end of the header. Tries the levels in AUTO_NUM_LEVELS order
     * and accepts the header unit when it equals the localized level suffix alone or followed by
     * the custom unit. The returned suffix is the header text itself, so displayHeader can strip
     * exactly that text.
     */
    private static AutoUnit resolveAutoUnit(String resolvedHeader, DimensionSettingsBean settings, Locale locale) {
        String headerUnit = trailingWrappedUnit(resolvedHeader);
        if (StringUtils.isEmpty(headerUnit)) {
            return null;
        }

        String customUnit = unit(settings);
        boolean hasMatchedUnitText = false;
        for (int numLevel : AUTO_NUM_LEVELS) {
            String numLevelSuffix = numLevelSuffix(numLevel, locale);
            if (StringUtils.isEmpty(numLevelSuffix)) {
                continue;
            }
            String configuredUnit = numLevelSuffix + customUnit;
            hasMatchedUnitText = hasMatchedUnitText
                    || StringUtils.equals(headerUnit, configuredUnit)
                    || StringUtils.equals(headerUnit, numLevelSuffix);
            if (StringUtils.equals(headerUnit, configuredUnit)
                    || StringUtils.equals(headerUnit, numLevelSuffix)) {
                Double scale = scaleByNumLevel(numLevel);
                return scale == null ? null : new AutoUnit(scale, headerUnit);
            }
        }
        FineLoggerFactory.getLogger().info("[DashboardTableColumnFormats] auto unit not resolved, resolvedHeader={}, headerUnit={}, customUnit={}, hasMatchedUnitText={}",
                resolvedHeader, headerUnit, customUnit, hasMatchedUnitText);
        return null;
    }

    /**
     * Returns the text inside the last opening bracket of a trailing pair, trying ASCII brackets
     * first, then full-width. Example: "Sales (k)" gives "k", while "Sales ()" or a header without
     * a closing bracket gives null.
     */
    private static String trailingWrappedUnit(String name) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        String trimmed = name.trim();
        for (String[] pair : new String[][]{{"(", ")"}, {"（", "）"}}) {
            if (trimmed.endsWith(pair[1])) {
                int start = trimmed.lastIndexOf(pair[0]);
                if (start >= 0 && start < trimmed.length() - pair[1].length()) {
                    String unit = trimmed.substring(start + pair[0].length(), trimmed.length() - pair[1].length()).trim();
                    return unit.isEmpty() ? null : unit;
                }
            }
        }
        return null;
    }

    /**
     * Multiplier from raw to displayed value per level. Level 1 is unscaled, and levels 0 and 5
     * and unknown levels have none.
     */
    private static Double scaleByNumLevel(int numLevel) {
        switch (numLevel) {
            case 1:
                return 1.0;
            case 2:
                return 1e-4;
            case 3:
                return 1e-6;
            case 4:
                return 1e-8;
            case 6:
                return 1e-3;
            default:
                return null;
        }
    }

    /**
     * Returns the localized name of the level's unit through the platform's international
     * provider, or an empty string for levels without one.
     */
    private static String numLevelSuffix(int numLevel, Locale locale) {
        NumberUnit numberUnit = numLevelUnit(numLevel);
        if (numberUnit == null) {
            return "";
        }
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, numberUnit.getLocalKey());
    }

    /**
     * Only levels 2, 3, 4 and 6 have a unit, the same levels that have a non-default scale.
     */
    private static NumberUnit numLevelUnit(int numLevel) {
        switch (numLevel) {
            case 2:
                return NumberUnit.TEN_THOUSAND;
            case 3:
                return NumberUnit.MILLION;
            case 4:
                return NumberUnit.HUNDRED_MILLION;
            case 6:
                return NumberUnit.THOUSAND;
            default:
                return null;
        }
    }

    /**
     * Normalizes null to an empty string so suffixes can be concatenated.
     */
    private static String defaultString(String value) {
        return StringUtils.isEmpty(value) ? "" : value;
    }

    private static String unit(DimensionSettingsBean settings) {
        try {
            return defaultString(settings.getUnit());
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Scale and suffix resolved for an auto-level column from its header.
     */
    private static class AutoUnit {
        private final Double scale;
        private final String suffix;

        private AutoUnit(Double scale, String suffix) {
            this.scale = scale;
            this.suffix = suffix;
        }
    }
}

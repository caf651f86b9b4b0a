/*
 * Builds per-column number formats for a dashboard table widget, so a front end can format each
 * column. The constructor indexes the widget's measure settings twice: by dimension id, and by
 * field id (including a shortened form of the field id). For each header it looks up settings by
 * the column's dId, then by its fieldId, and picks one candidate. A ColumnFormat then turns those
 * settings into decimals, separators, scale and suffix, which toList exports as maps. When a scale
 * and unit apply, displayHeaders drops the unit wrapped at the end of the header.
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

/**
 * 把大屏表格控件的 number_format 配置渲染为报表风格的 column_format 列表，供前端按列格式化展示。
 * <p>
 * {@code DimensionSettingsBean} 上 formatDecimal / numSeparators / formatStyle / unit / numLevel
 * 已直接给出可渲染值，不需要再解析 style JSON：
 * <ul>
 *   <li>formatStyle=3 或 numLevel=5 表示百分比列：scale=100、suffix=%</li>
 *   <li>formatDecimal 可用且不小于 0 时输出 decimal_places</li>
 *   <li>numSeparators=false 时输出 separators=false，等于默认 true 时不输出</li>
 *   <li>numLevel∈{1,2,3,4,6} 输出 scale/suffix</li>
 *   <li>numLevel=0 自动单位时按表头尾部用户配置单位反推 scale；表头无单位也保留列格式</li>
 * </ul>
 * 渐进式输出：某字段无配置时 column_format 中缺失该字段，前端渲染为纯文本。
 */
class DashboardTableColumnFormats {
    /**
     * One entry per header, in header order; filled once by the constructor and only read
     * afterwards.
     */
    private final List<ColumnFormat> columns = new ArrayList<ColumnFormat>();
    /**
     * Decimal places used when settings match a column but carry no decimal, percent, unit or
     * scale configuration.
     */
    private static final int DEFAULT_DECIMAL_PLACES = 2;
    /**
     * Levels tried, in this order, when numLevel is 0; the first level whose localized text
     * matches the header's trailing unit wins.
     */
    private static final int[] AUTO_NUM_LEVELS = new int[]{6, 2, 3, 4};

    /**
     * dIds, fieldIds and resolvedHeaders are read by position and may be shorter than headers or
     * null; missing positions become null and simply find no settings.
     */
    private DashboardTableColumnFormats(TableWidgetBean widgetBean, List<String> dIds, List<String> fieldIds, List<String> headers, List<String> resolvedHeaders, Locale locale) {
        Map<String, List<DimensionSettingsBean>> settingsByDid = resolveSettingsByDid(widgetBean);
        Map<String, List<DimensionSettingsBean>> settingsByFieldId = resolveSettingsByFieldId(widgetBean);
        // Only headers decides the column count, so a null headers list yields no columns at all.
        final int columnCount = size(headers);
        int matchedSettingsCount = 0;
        for (int i = 0; i < columnCount; i++) {
            final String dId = stringValueAt(dIds, i);
            final String fieldId = stringValueAt(fieldIds, i);
            final String resolvedHeader = stringValueAt(resolvedHeaders, i);
            ColumnFormat column = new ColumnFormat(headers.get(i));
            // A null result leaves the column non-numeric, and toMap will then omit it from the
            // exported list.
            DimensionSettingsBean settings = resolveSettings(settingsByDid, settingsByFieldId, dId, fieldId, resolvedHeader, locale);
            if (settings != null) {
                matchedSettingsCount++;
            }
            // Decides the format from the original header name but infers automatic units from
            // resolvedHeader, which may be null.
            column.apply(settings, resolvedHeader, locale);
            columns.add(column);
        }

        // Built here only for the log line; callers get the exported list again through toList.
        List<Map<String, Object>> columnFormats = toList();
        FineLoggerFactory.getLogger().info("[DashboardTableColumnFormats] resolved, columnCount={}, settingsByDid={}, settingsByFieldId={}, matchedSettingsCount={}, formatCount={}, displayHeaders={}, columnFormats={}", new Object[]{columnCount, settingsByDid.size(), settingsByFieldId.size(), matchedSettingsCount, columnFormats.size(), displayHeaders(), columnFormats});
    }

    /**
     * Without fieldIds, only the dimension-id lookup can match, and with no resolved headers,
     * automatic units never resolve.
     */
    static DashboardTableColumnFormats fromHeaders(TableWidgetBean widgetBean, List<String> dIds, List<String> headers, Locale locale) {
        return new DashboardTableColumnFormats(widgetBean, dIds, null, headers, null, locale);
    }

    /**
     * Without resolved headers, numLevel 0 columns never get an automatic scale, and only a single
     * candidate or a percent candidate can be chosen.
     */
    static DashboardTableColumnFormats fromHeaders(TableWidgetBean widgetBean, List<String> dIds, List<String> fieldIds, List<String> headers, Locale locale) {
        return new DashboardTableColumnFormats(widgetBean, dIds, fieldIds, headers, null, locale);
    }

    /**
     * Resolved headers allow automatic-unit inference, but settings are found only through
     * dimension ids.
     */
    static DashboardTableColumnFormats fromResolvedHeaders(TableWidgetBean widgetBean, List<String> dIds, List<String> headers, List<String> resolvedHeaders, Locale locale) {
        return new DashboardTableColumnFormats(widgetBean, dIds, null, headers, resolvedHeaders, locale);
    }

    /**
     * Full form: dimension-id lookup, field-id fallback and header-based choice among several
     * candidates.
     */
    static DashboardTableColumnFormats fromResolvedHeaders(TableWidgetBean widgetBean, List<String> dIds, List<String> fieldIds, List<String> headers, List<String> resolvedHeaders, Locale locale) {
        return new DashboardTableColumnFormats(widgetBean, dIds, fieldIds, headers, resolvedHeaders, locale);
    }

    /**
     * Headers with their trailing unit removed when the column has a non-unit scale and a suffix;
     * otherwise the original name.
     */
    List<String> displayHeaders() {
        List<String> headers = new ArrayList<String>(columns.size());
        for (ColumnFormat column : columns) {
            headers.add(column.displayHeader());
        }

        return headers;
    }

    /**
     * Contains only numeric columns, so its size can be smaller than the column count and its
     * indexes do not line up with header positions.
     */
    List<Map<String, Object>> toList() {
        List<Map<String, Object>> formats = new ArrayList<Map<String, Object>>();
        for (ColumnFormat column : columns) {
            Map<String, Object> format = column.toMap();
            // A null map means no settings matched this column, so the front end shows it as plain
            // text.
            if (format != null) {
                formats.add(format);
            }
        }

        return formats;
    }

    /**
     * Maps each dimension id to the settings of the measure whose id equals that dimension's
     * fieldId; both dimensions and measures are required.
     */
    private static Map<String, List<DimensionSettingsBean>> resolveSettingsByDid(TableWidgetBean widgetBean) {
        if (widgetBean == null || widgetBean.getDimensions() == null || widgetBean.getWidgetMeasures() == null) {
            return Collections.emptyMap();
        }
        Map<String, List<DimensionSettingsBean>> settingsByDid = new LinkedHashMap<String, List<DimensionSettingsBean>>();
        // Measures with an empty id are skipped, because they cannot be linked to any dimension.
        for (WidgetMeasureBean measure : widgetBean.getWidgetMeasures()) {
            if (measure != null && !StringUtils.isEmpty(measure.getId())) {
                putSettingsForMeasure(settingsByDid, widgetBean.getDimensions(), measure.getId(), collectSettings(measure.getGroup()));
            }
        }

        return settingsByDid;
    }

    /**
     * Keyed by measure id and also by the part after the first code-95 character of that id, so a
     * column's fieldId can match either form.
     */
    private static Map<String, List<DimensionSettingsBean>> resolveSettingsByFieldId(TableWidgetBean widgetBean) {
        if (widgetBean == null || widgetBean.getWidgetMeasures() == null) {
            return Collections.emptyMap();
        }
        Map<String, List<DimensionSettingsBean>> settingsByFieldId = new LinkedHashMap<String, List<DimensionSettingsBean>>();
        for (WidgetMeasureBean measure : widgetBean.getWidgetMeasures()) {
            // Unlike the dId map, this one needs no dimensions.
            if (measure != null && !StringUtils.isEmpty(measure.getId())) {
                List<DimensionSettingsBean> settingsList = collectSettings(measure.getGroup());
                for (DimensionSettingsBean settings : settingsList) {
                    putSettingsByFieldId(settingsByFieldId, measure.getId(), settings);
                }
            }
        }

        return settingsByFieldId;
    }

    /**
     * The dimension-id match takes priority; the field-id map is consulted only when the first
     * lookup gives no candidates, or several that cannot be told apart.
     */
    private static DimensionSettingsBean resolveSettings(Map<String, List<DimensionSettingsBean>> settingsByDid, Map<String, List<DimensionSettingsBean>> settingsByFieldId, String dId, String fieldId, String resolvedHeader, Locale locale) {
        // A null dId just finds nothing, because both map kinds used here accept a null key on
        // get.
        DimensionSettingsBean settings = chooseSettings(settingsByDid.get(dId), resolvedHeader, locale);
        if (settings != null) {
            return settings;
        }

        return chooseSettings(settingsByFieldId.get(fieldId), resolvedHeader, locale);
    }

    /**
     * Several dimensions may reference the same measure, and each of them receives the full
     * settings list.
     */
    private static void putSettingsForMeasure(Map<String, List<DimensionSettingsBean>> settingsByDid, Map<String, WidgetDimensionBean> dimensions, String measureId, List<DimensionSettingsBean> settingsList) {
        if (settingsList == null || settingsList.isEmpty()) {
            return;
        }
        for (WidgetDimensionBean dimension : dimensions.values()) {
            if (dimension != null && StringUtils.equals(measureId, dimension.getFieldId()) && StringUtils.isNotEmpty(dimension.getId())) {
                for (DimensionSettingsBean settings : settingsList) {
                    putUniqueSettings(settingsByDid, dimension.getId(), settings);
                }
            }
        }

    }

    /**
     * Only non-null settings are stored; a field id whose only code-95 character is its last one
     * gets no extra key.
     */
    private static void putSettingsByFieldId(Map<String, List<DimensionSettingsBean>> settingsByFieldId, String fieldId, DimensionSettingsBean settings) {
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
     * Keeps the insertion order and drops settings that are equal to ones already in the list, so
     * repeated registration does not create false ambiguity.
     */
    private static void putUniqueSettings(Map<String, List<DimensionSettingsBean>> settingsByFieldId, String fieldId, DimensionSettingsBean settings) {
        List<DimensionSettingsBean> settingsList = settingsByFieldId.get(fieldId);
        if (settingsList == null) {
            settingsList = new ArrayList<DimensionSettingsBean>();
            settingsByFieldId.put(fieldId, settingsList);
        }
        // Uses equals, while chooseSettings compares by identity.
        if (!settingsList.contains(settings)) {
            settingsList.add(settings);
        }

    }

    /**
     * Returns null for no candidates; when there are several, it returns one only if exactly one
     * distinct candidate matches the resolved header.
     */
    private static DimensionSettingsBean chooseSettings(List<DimensionSettingsBean> settingsList, String resolvedHeader, Locale locale) {
        if (settingsList == null || settingsList.isEmpty()) {
            return null;
        }
        // A single candidate is taken without checking the header at all.
        if (settingsList.size() == 1) {
            return settingsList.get(0);
        }
        DimensionSettingsBean matched = null;
        // With two candidates where one is numLevel 2 with unit U and the header is "Sales
        // (<ten-thousand text>U)", only the first candidate matches and is chosen.
        for (DimensionSettingsBean settings : settingsList) {
            if (!matchesResolvedHeader(settings, resolvedHeader, locale)) {
                continue;
            }
            // Two different matches are treated as ambiguous, and the column ends up without
            // settings.
            if (matched != null && matched != settings) {
                FineLoggerFactory.getLogger().info("[DashboardTableColumnFormats] ambiguous settings skipped, resolvedHeader={}, settingsCount={}", new Object[]{resolvedHeader, settingsList.size()});
                return null;
            }
            matched = settings;
        }
        return matched;
    }

    /** 判断 settings 按当前语言拼出的单位是否与 resolvedHeader 尾部包裹单位一致，用于在多个候选 settings 中挑选。 */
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
        // A fixed level matches only if it has a non-unit scale and a non-empty suffix; numLevel 1
        // has scale 1.0 and never matches here.
        int numLevel = numLevel(settings);
        final Double scale = scaleByNumLevel(numLevel);
        final String suffix = numLevelSuffix(numLevel, locale) + unit(settings);
        // The header's trailing wrapped text must equal the localized level text plus the custom
        // unit exactly.
        if (scale != null && !isDefaultScale(scale) && !StringUtils.isEmpty(suffix)) {
            return StringUtils.equals(trailingWrappedUnit(resolvedHeader), suffix);
        }
        return false;
    }

    /**
     * Returns null when the code-95 character is absent or is the last character.
     */
    private static String suffixIdAfterUnderscore(String fieldId) {
        int index = fieldId == null ? -1 : fieldId.indexOf(95);
        // Splits at the first occurrence, so everything after that first character is kept,
        // including any later occurrences.
        return index >= 0 && index < fieldId.length() - 1 ? fieldId.substring(index + 1) : null;
    }

    /**
     * Flattens a measure's groups into settings; a group that has cal entries contributes the
     * settings of each cal entry and not its own.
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
            // An empty cal map counts as no cal, so the group's own settings are used instead.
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
     * Tolerates a null list and short lists; the index is never negative here, because the caller
     * counts up from 0.
     */
    private static String stringValueAt(List<String> values, int index) {
        return values != null && index < values.size() ? values.get(index) : null;
    }

    /**
     * Treats null as empty.
     */
    private static int size(List<?> values) {
        return values == null ? 0 : values.size();
    }

    /**
     * Mutable format state for one column; apply is called once, then toMap and displayHeader read
     * the result.
     */
    private static class ColumnFormat {
        private final String name;
        private boolean numeric;
        private boolean decimalConfigured;
        private int decimalPlaces;
        private String suffix = "";
        /**
         * Null means no scaling; 1.0 is treated the same way when exporting.
         */
        private Double scale;
        /**
         * Null until apply runs with settings; only an explicit false is exported.
         */
        private Boolean separators;

        private ColumnFormat(String name) {
            this.name = name;
        }

        /** settings 非空时把列标记为 numeric；没有任何格式配置时默认保留两位小数。
         *  formatStyle=3 与 numLevel=5 按百分比列渲染 scale=100、suffix=%；
         *  numLevel=0 是 BI 的自动单位配置，按表头尾部单位反推 numLevel∈{6,2,3,4}。*/
        private void apply(DimensionSettingsBean settings, String resolvedHeader, Locale locale) {
            // Leaving numeric false makes toMap return null for this column.
            if (settings == null) {
                return;
            }
            final int formatDecimal = DashboardTableColumnFormats.formatDecimal(settings);
            if (formatDecimal >= 0) {
                decimalPlaces = formatDecimal;
                decimalConfigured = true;
            }
            final boolean percentStyle = DashboardTableColumnFormats.isPercentStyle(settings);
            final int numLevel = DashboardTableColumnFormats.numLevel(settings);
            // Example: numLevel 3 with unit U gives suffix "<million text>U" and scale 1.0E-6;
            // numLevel 1 gives only U with scale 1.0.
            final String configuredSuffix = percentStyle ? "%" : DashboardTableColumnFormats.numLevelSuffix(numLevel, locale) + DashboardTableColumnFormats.unit(settings);
            final Double configuredScale = percentStyle ? 100.0 : DashboardTableColumnFormats.scaleByNumLevel(numLevel);
            // Resolved only for numLevel 0; otherwise null.
            final AutoUnit autoUnit = DashboardTableColumnFormats.isAutoNumLevel(settings) ? DashboardTableColumnFormats.resolveAutoUnit(resolvedHeader, settings, locale) : null;
            // numLevel 0 without a unit and without a resolvable header unit has none of these, so
            // it falls back to two decimals.
            final boolean hasConfiguredFormat = decimalConfigured || percentStyle || StringUtils.isNotEmpty(configuredSuffix) || configuredScale != null && !DashboardTableColumnFormats.isDefaultScale(configuredScale) || autoUnit != null;
            numeric = true;
            // Taken from settings even when the default-decimals path below returns early.
            separators = DashboardTableColumnFormats.numSeparators(settings);
            if (!hasConfiguredFormat) {
                decimalPlaces = DEFAULT_DECIMAL_PLACES;
                decimalConfigured = true;
                return;
            }
            // Percent wins over any unit: formatStyle 3 with numLevel 2 still exports "%" and 100.
            if (DashboardTableColumnFormats.isPercentStyle(settings)) {
                suffix = "%";
                scale = 100.0;
                return;
            }
            // numLevel 0 with a custom unit but no header match keeps no suffix or scale, only
            // decimals and separators.
            if (DashboardTableColumnFormats.isAutoNumLevel(settings)) {
                if (autoUnit != null) {
                    suffix = autoUnit.suffix;
                    scale = autoUnit.scale;
                }
                return;
            }
            // numLevel 1 with unit U sets suffix U and scale 1.0; toMap then exports the suffix
            // but no scale.
            if (StringUtils.isNotEmpty(configuredSuffix)) {
                suffix = configuredSuffix;
            }
            if (configuredScale != null) {
                scale = configuredScale;
            }
        }


        /**
         * Keys are added in a fixed order, and optional keys appear only when they differ from the
         * front-end defaults described above.
         */
        private Map<String, Object> toMap() {
            if (!numeric) {
                return null;
            }
            Map<String, Object> format = new LinkedHashMap<String, Object>();
            format.put("name", displayHeader());
            format.put("numeric", true);
            // Set either from formatDecimal or from the two-decimal default.
            if (decimalConfigured) {
                format.put("decimal_places", decimalPlaces);
            }
            // The suffix requires a non-null scale, so a unit alone with no numLevel scale is not
            // exported.
            if (StringUtils.isNotEmpty(suffix) && scale != null) {
                format.put("suffix", suffix);
            }
            // Scale 1.0 is omitted, so numLevel 1 exports a suffix but no scale.
            if (scale != null && !DashboardTableColumnFormats.isDefaultScale(scale)) {
                format.put("scale", scale);
            }
            // true and null are both left out.
            if (separators != null && !separators) {
                format.put("separators", false);
            }
            return format;
        }

        /** scale≠1 且有后缀时，从列名尾部剥除包裹的换算单位。 */
        private String displayHeader() {
            // With scale 1.0, the header keeps its unit text even when a suffix is set.
            if (scale == null || DashboardTableColumnFormats.isDefaultScale(scale) || StringUtils.isEmpty(suffix)) {
                return name;
            }
            final String stripped = DashboardTableColumnFormats.stripTrailingUnit(name, suffix);
            return stripped != null ? stripped : name;
        }
    }

    /**
     * Tolerance comparison, so a computed value very close to 1.0 still counts as no scaling.
     */
    private static boolean isDefaultScale(double scale) {
        return Math.abs(scale - 1.0) < 1.0E-12;
    }

    /** 表头尾部包裹匹配时剥除单位（全角/半角括号）；非包裹结构或剥除后为空时返回 null。 */
    private static String stripTrailingUnit(String name, String unit) {
        // Example: name "Sales (abc)" with unit "abc" gives "Sales"; "(abc)" alone leaves an empty
        // head and gives null.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(unit)) {
            return null;
        }
        String trimmed = name.trim();
        // Only exact wrapping with matching paired half-width or full-width brackets is stripped;
        // mixed brackets are not.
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
     * Either flag is enough; the percent check runs before any unit or scale handling.
     */
    private static boolean isPercentStyle(DimensionSettingsBean settings) {
        return formatStyle(settings) == 3 || numLevel(settings) == 5;
    }

    /**
     * A NullPointerException from the getter counts as style 1, which is not percent.
     */
    private static int formatStyle(DimensionSettingsBean settings) {
        try {
            return settings.getFormatStyle();
        } catch (NullPointerException e) {
            return 1;
        }
    }

    /**
     * A NullPointerException gives -1, which apply treats as no configured decimals.
     */
    private static int formatDecimal(DimensionSettingsBean settings) {
        try {
            return settings.getFormatDecimal();
        } catch (NullPointerException e) {
            return -1;
        }
    }

    /**
     * Defaults to true on a NullPointerException, and true is never exported.
     */
    private static boolean numSeparators(DimensionSettingsBean settings) {
        try {
            return settings.isNumSeparators();
        } catch (NullPointerException e) {
            return true;
        }
    }

    private static boolean isAutoNumLevel(DimensionSettingsBean settings) {
        return numLevel(settings) == 0;
    }

    /**
     * A NullPointerException gives 0, so settings without a readable level are handled as
     * automatic units.
     */
    private static int numLevel(DimensionSettingsBean settings) {
        try {
            return settings.getNumLevel();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /**
     * Needs a wrapped unit at the end of the header; that text becomes the suffix as is, and the
     * level it matches supplies the scale.
     */
    private static AutoUnit resolveAutoUnit(String resolvedHeader, DimensionSettingsBean settings, Locale locale) {
        String headerUnit = trailingWrappedUnit(resolvedHeader);
        if (StringUtils.isEmpty(headerUnit)) {
            return null;
        }
        final String customUnit = unit(settings);
        boolean hasMatchedUnitText = false;
        // A header unit may match either the level text alone or the level text followed by the
        // custom unit.
        for (int numLevel : AUTO_NUM_LEVELS) {
            final String numLevelSuffix = numLevelSuffix(numLevel, locale);
            if (StringUtils.isEmpty(numLevelSuffix)) {
                continue;
            }
            final String configuredUnit = numLevelSuffix + customUnit;
            // Matching on the level text alone lets a header such as "Sales (<thousand text>)"
            // resolve to 0.001 even when the custom unit is set.
            hasMatchedUnitText = hasMatchedUnitText || StringUtils.equals(headerUnit, configuredUnit) || StringUtils.equals(headerUnit, numLevelSuffix);
            if (StringUtils.equals(headerUnit, configuredUnit) || StringUtils.equals(headerUnit, numLevelSuffix)) {
                Double scale = scaleByNumLevel(numLevel);
                if (scale == null) {
                    return null;
                }

                return new AutoUnit(scale, headerUnit);
            }
        }
        FineLoggerFactory.getLogger().info("[DashboardTableColumnFormats] auto unit not resolved, resolvedHeader={}, headerUnit={}, customUnit={}, hasMatchedUnitText={}", new Object[]{resolvedHeader, headerUnit, customUnit, hasMatchedUnitText});
        return null;
    }

    /**
     * Returns the trimmed text inside the last opening bracket, when the trimmed name ends with
     * the matching closing bracket; "Sales (a(b))" yields "b)".
     */
    private static String trailingWrappedUnit(String name) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        String trimmed = name.trim();
        // Half-width brackets are tried first; a name ending in a full-width closing bracket only
        // matches the second pair.
        for (String[] pair : new String[][]{{"(", ")"}, {"（", "）"}}) {
            if (trimmed.endsWith(pair[1])) {
                final int start = trimmed.lastIndexOf(pair[0]);
                // Rejects an opening bracket placed right before the closing one; "Sales ( )"
                // passes this check but trims to empty and gives null.
                if (start >= 0 && start < trimmed.length() - pair[1].length()) {
                    String unit = trimmed.substring(start + pair[0].length(), trimmed.length() - pair[1].length()).trim();
                    return unit.isEmpty() ? null : unit;
                }
            }
        }
        return null;
    }

    /**
     * Multiplier applied to raw values: level 2 divides by 10,000, level 3 by 1,000,000, level 4
     * by 100,000,000 and level 6 by 1,000. Any other level, including 0 and 5, gives null.
     */
    private static Double scaleByNumLevel(int numLevel) {
        switch (numLevel) {
            case 1:
                return 1.0;
            case 2:
                return 1.0E-4;
            case 3:
                return 1.0E-6;
            case 4:
                return 1.0E-8;
            case 6:
                return 0.001;
            default:
                return null;
        }
    }

    /**
     * Localized text for the level's unit from the international provider; levels without a
     * NumberUnit give an empty string.
     */
    private static String numLevelSuffix(int numLevel, Locale locale) {
        NumberUnit numberUnit = numLevelUnit(numLevel);
        if (numberUnit == null) {
            return "";
        }

        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, numberUnit.getLocalKey());
    }

    /**
     * Same levels as scaleByNumLevel except level 1, which scales by 1.0 but has no unit text.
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

    private static String defaultString(String value) {
        return StringUtils.isEmpty(value) ? "" : value;
    }

    /**
     * Never null: an empty unit, or a NullPointerException, gives an empty string, so
     * concatenating it with the level text is always defined.
     */
    private static String unit(DimensionSettingsBean settings) {
        try {
            return defaultString(settings.getUnit());
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Scale and suffix inferred from a header for numLevel 0; the suffix is the exact unit text
     * found in the header.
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

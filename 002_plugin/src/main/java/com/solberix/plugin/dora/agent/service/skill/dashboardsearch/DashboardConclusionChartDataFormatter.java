/*
 * Rewrites a chart's column data in place into display strings, using number formats taken from a
 * VanChart preview result. For a table widget, formats come from its measure settings only where
 * the preview result has none. format first collects formats keyed by dimension id from Text
 * geoms, label and tooltip rich text, and facetY definitions. It then adds widget-derived formats
 * for ids that are still missing and logs which ids came from the widget. A column with a format
 * is scaled, rounded and grouped, and its field name gets a unit suffix. A measure column with no
 * format gets a plain default, and every other column is left untouched.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.DimensionSettingsBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.chart.format.FormatDef;
import com.solberix.dashboard.api.chart.grammar.geom.Geom;
import com.solberix.dashboard.api.chart.grammar.geom.Text;
import com.solberix.dashboard.api.chart.style.DimensionDef;
import com.solberix.dashboard.api.chart.style.GeomOption;
import com.solberix.dashboard.api.chart.style.RichText;
import com.solberix.dashboard.api.chart.style.TooltipConfig;
import com.solberix.dashboard.api.structure.result.preview.table.VanChartPreviewResult;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.type.NumberUnit;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/*
 * 把 VanChart 的 {@link FormatDef}（数量级 / 保留小数 / 千分位 / 单位 以及百分比样式）
 * 应用到 {@link ChartDataBean#getFieldData()}。
 *
 * <p>规则：
 * <ul>
 *   <li>百分比：{@code value * 100}，字段名后追加 {@code (%)}</li>
 *   <li>普通 / 千 / 万 / 百万 / 亿：按 {@code numLevel} 缩放，再按 {@code formatDecimal} 约束小数位，
 *       按 {@code numSeparators} 控制千分位</li>
 *   <li>数量级后缀走国际化，本地化键值见 {@link NumberUnit}</li>
 * </ul>
 */
public final class DashboardConclusionChartDataFormatter {

    /**
     * Maximum number of fraction digits used when a format leaves decimals unset (negative), and
     * for measure columns that have no format at all.
     */
    private static final int DEFAULT_DECIMAL_PLACES = 2;

    /**
     * numLevel -> 数量级后缀，后缀 key 复用 {@link NumberUnit} 的 {@code localKey}。
     */
    private static final Map<Integer, NumberUnit> NUM_LEVEL_SUFFIX_MAP = new HashMap<>();

    static {
        // Only levels 6, 2, 3 and 4 get a suffix, matching the divisors in scaleByNumLevel, so
        // level 1 and unknown levels leave the field name without a magnitude marker.
        NUM_LEVEL_SUFFIX_MAP.put(6, NumberUnit.THOUSAND);
        NUM_LEVEL_SUFFIX_MAP.put(2, NumberUnit.TEN_THOUSAND);
        NUM_LEVEL_SUFFIX_MAP.put(3, NumberUnit.MILLION);
        NUM_LEVEL_SUFFIX_MAP.put(4, NumberUnit.HUNDRED_MILLION);
    }

    private DashboardConclusionChartDataFormatter() {
    }

    /**
     * 应用 VanChart 的数量级 / 保留小数 / 千分位 / 单位 到 {@link ChartDataBean#getFieldData()}。
     *
     * @param result      应为 {@link VanChartPreviewResult}；其他类型原样返回
     * @param chartDataBean 已产出的图表数据
     * @param locale      用于国际化后缀；空时回退 {@link Locale#CHINA}
     * @return 入参自身（已就地改写 fieldData 与 fieldNames）
     */
    public static ChartDataBean format(BIResult result, ChartDataBean chartDataBean, Locale locale) {
        // With no widget, only formats from the preview result apply, and no column gets default
        // formatting, because measureDids is empty for a null widget.
        return format(result, chartDataBean, locale, null);
    }

    /**
     * When widget is a TableWidgetBean it fills missing formats and marks which columns are
     * measures; otherwise this behaves like the three-argument form.
     */
    public static ChartDataBean format(BIResult result, ChartDataBean chartDataBean, Locale locale, WidgetBean widget) {
        // Non-VanChart results, a null bean, and beans with no field data or no dIds are returned
        // unchanged.
        if (!(result instanceof VanChartPreviewResult) || chartDataBean == null
                || CollectionUtils.isEmpty(chartDataBean.getFieldData())
                || CollectionUtils.isEmpty(chartDataBean.getDIds())) {
            return chartDataBean;
        }
        Map<String, FormatDef> formatMap = extractFormatMap((VanChartPreviewResult) result);
        // The preview-result keys are copied before merging, so logFormatSources can tell which
        // ids were added from the widget.
        Set<String> geomFormatKeys = new LinkedHashSet<>(formatMap.keySet());
        mergeWidgetBeanFormats(formatMap, widget, chartDataBean.getDIds());
        logFormatSources(chartDataBean, widget, geomFormatKeys, formatMap);
        Set<String> measureDids = measureDids(widget);
        Locale targetLocale = locale == null ? Locale.CHINA : locale;

        // The loop stops at the shorter of dIds and fieldData, so surplus entries on either side
        // are never touched; dIds[i] names the column fieldData[i].
        for (int i = 0; i < chartDataBean.getDIds().size() && i < chartDataBean.getFieldData().size(); i++) {
            String did = chartDataBean.getDIds().get(i);
            FormatDef formatDef = formatMap.get(did);
            // A column with no format is only reformatted when it is a measure, so dimension text
            // columns pass through unchanged. For example, 1234.5678 under Locale.CHINA becomes
            // "1234.57".
            if (formatDef == null) {
                if (measureDids.contains(did)) {
                    chartDataBean.getFieldData().set(i,
                            formatColumnWithDefault(chartDataBean.getFieldData().get(i), targetLocale));
                }
                continue;
            }
            // The column list is replaced by a new list; non-numeric values inside it keep their
            // original objects.
            chartDataBean.getFieldData().set(i,
                    formatColumn(chartDataBean.getFieldData().get(i), formatDef, locale));
            appendUnitToFieldName(chartDataBean, i, formatDef, targetLocale);
        }
        return chartDataBean;
    }

    /**
     * 把 numLevel 后缀和手动填写的 unit 拼到 fieldNames[index] 末尾。
     * 幂等：已经标注过就不再追加。
     */
    private static void appendUnitToFieldName(ChartDataBean chartDataBean, int index, FormatDef formatDef, Locale locale) {
        // Field names may be null or shorter than dIds; in that case the name stays as it is.
        List<String> fieldNames = chartDataBean.getFieldNames();
        if (fieldNames == null || index >= fieldNames.size()) {
            return;
        }
        boolean percentStyle = isPercentStyle(formatDef);
        // Percent style uses "%" and ignores any manual unit. Otherwise the localized magnitude
        // suffix comes first, followed by the unit, so numLevel 6 with unit "kg" yields
        // "(<thousand suffix>kg)".
        String suffix = percentStyle ? "%" : getNumLevelSuffix(formatDef.getNumLevel(), locale);
        String unit = percentStyle ? "" : defaultString(formatDef.getUnit());
        String unitStr = suffix + unit;
        if (unitStr.isEmpty()) {
            return;
        }
        String fieldName = fieldNames.get(index);
        // The endsWith check makes repeated calls idempotent, and a null name is skipped.
        if (fieldName == null || fieldName.endsWith("(" + unitStr + ")")) {
            return;
        }
        fieldNames.set(index, fieldName + "(" + unitStr + ")");
    }

    /**
     * 以 {@link VanChartPreviewResult} 的格式为基准，对其中缺失的 dId 从表格组件的指标设置中补齐格式；
     * 已有格式的 dId 不覆盖。
     */
    static void mergeWidgetBeanFormats(Map<String, FormatDef> formatMap, WidgetBean widget, List<String> dIds) {
        // Only table widgets carry measure settings, so any other widget type adds nothing.
        if (!(widget instanceof TableWidgetBean) || CollectionUtils.isEmpty(dIds)) {
            return;
        }
        Map<String, List<DimensionSettingsBean>> settingsByDid = resolveSettingsByDid((TableWidgetBean) widget);
        if (settingsByDid.isEmpty()) {
            return;
        }
        for (String did : dIds) {
            // A format from the preview result always wins, and null ids are skipped.
            if (did == null || formatMap.containsKey(did)) {
                continue;
            }
            // When the settings conflict, no format is added, and the column later falls to
            // default formatting because it is still listed in measureDids.
            DimensionSettingsBean settings = unambiguousSettings(settingsByDid.get(did));
            if (settings != null) {
                formatMap.put(did, toFormatDef(settings));
            }
        }
    }

    /**
     * Measure ids are exactly the dimension ids that resolveSettingsByDid maps to at least one
     * settings entry.
     */
    private static Set<String> measureDids(WidgetBean widget) {
        if (!(widget instanceof TableWidgetBean)) {
            return Collections.emptySet();
        }
        return resolveSettingsByDid((TableWidgetBean) widget).keySet();
    }

    /**
     * dId -> {@link WidgetMeasureBean#getGroup()} 上抽出的 {@link DimensionSettingsBean}。
     * 维度的 fieldId 与指标的 id 相同即视为对应；
     * 默认度量（group.settings）和计算指标（group.cal[*].settings）都收。
     */
    private static Map<String, List<DimensionSettingsBean>> resolveSettingsByDid(TableWidgetBean widget) {
        Map<String, List<DimensionSettingsBean>> settingsByDid = new HashMap<>();
        // If the widget has no dimensions or no measures, the map is empty, so no column counts as
        // a measure.
        if (widget.getDimensions() == null || widget.getWidgetMeasures() == null) {
            return settingsByDid;
        }
        for (WidgetMeasureBean measure : widget.getWidgetMeasures()) {
            if (measure == null || StringUtils.isEmpty(measure.getId())) {
                continue;
            }
            // A measure with no settings is skipped, so its dimensions are never treated as
            // measures.
            List<DimensionSettingsBean> settingsList = collectSettings(measure.getGroup());
            if (settingsList.isEmpty()) {
                continue;
            }
            // Every dimension whose fieldId equals the measure id is linked, so one measure can
            // feed several dimension ids, each keyed by its own id.
            for (WidgetDimensionBean dimension : widget.getDimensions().values()) {
                if (dimension != null && StringUtils.equals(measure.getId(), dimension.getFieldId())
                        && !StringUtils.isEmpty(dimension.getId())) {
                    List<DimensionSettingsBean> merged = settingsByDid.computeIfAbsent(
                            dimension.getId(), k -> new ArrayList<>());
                    for (DimensionSettingsBean settings : settingsList) {
                        // The equality check stops the same settings from being added twice when
                        // several measures share a dimension.
                        if (!merged.contains(settings)) {
                            merged.add(settings);
                        }
                    }
                }
            }
        }
        return settingsByDid;
    }

    private static List<DimensionSettingsBean> collectSettings(Map<String, FieldGroupMeasuresValue> groupMap) {
        List<DimensionSettingsBean> result = new ArrayList<>();
        if (groupMap == null) {
            return result;
        }
        for (FieldGroupMeasuresValue groupValue : groupMap.values()) {
            if (groupValue == null) {
                continue;
            }
            // When a group has calculated entries, only their settings are collected and the
            // group's own settings are ignored; null values are skipped either way.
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
     * 多组 settings 都指向同一字段时取唯一格式；格式互相冲突 → 保持保守，返回 null 让数字裸露。
     */
    private static DimensionSettingsBean unambiguousSettings(List<DimensionSettingsBean> settingsList) {
        if (settingsList == null || settingsList.isEmpty()) {
            return null;
        }
        // Every entry's signature must match the first one's. For example, one entry with numLevel
        // 2 and another with numLevel 3 give differing signatures, so the result is null.
        DimensionSettingsBean first = settingsList.get(0);
        String signature = formatSignature(first);
        for (DimensionSettingsBean settings : settingsList) {
            if (!signature.equals(formatSignature(settings))) {
                return null;
            }
        }
        return first;
    }

    private static String formatSignature(DimensionSettingsBean settings) {
        // The fields are joined in a fixed order, so separate objects with equal format fields
        // count as the same. If every getter throws, the signature is "1|-1|1|true|".
        return numLevel(settings) + "|" + formatDecimal(settings) + "|" + formatStyle(settings) + "|"
                + numSeparators(settings) + "|" + unit(settings);
    }

    /**
     * 把 {@link DimensionSettingsBean} 转成 {@link FormatDef}，方便复用 formatValue 的纯计算。
     * getter 抛出运行时异常时回退默认值。
     */
    private static FormatDef toFormatDef(DimensionSettingsBean settings) {
        // Each field goes through a guarded getter, so a throwing getter yields numLevel 1,
        // formatDecimal -1, formatStyle 1, separators on, and an empty unit.
        FormatDef formatDef = new FormatDef();
        formatDef.setNumLevel(numLevel(settings));
        formatDef.setFormatDecimal(formatDecimal(settings));
        formatDef.setFormatStyle(formatStyle(settings));
        formatDef.setUnit(unit(settings));
        formatDef.setNumSeparators(numSeparators(settings));
        return formatDef;
    }

    private static int numLevel(DimensionSettingsBean settings) {
        try {
            return settings.getNumLevel();
        } catch (RuntimeException e) {
            // Level 1 is neither scaled by scaleByNumLevel nor given a suffix.
            return 1;
        }
    }

    private static int formatDecimal(DimensionSettingsBean settings) {
        try {
            return settings.getFormatDecimal();
        } catch (RuntimeException e) {
            // -1 is read as unset by normalizeFormatDecimal, which leads to at most two decimals.
            return -1;
        }
    }

    private static int formatStyle(DimensionSettingsBean settings) {
        try {
            return settings.getFormatStyle();
        } catch (RuntimeException e) {
            // Style 1 is not the percent style, which is 3.
            return 1;
        }
    }

    private static boolean numSeparators(DimensionSettingsBean settings) {
        try {
            return settings.isNumSeparators();
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static String unit(DimensionSettingsBean settings) {
        try {
            return defaultString(settings.getUnit());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * 列出哪些 dId 走了 widget 兜底补齐。
     */
    private static void logFormatSources(ChartDataBean chartDataBean, WidgetBean widget,
                                          Set<String> geomFormatKeys, Map<String, FormatDef> mergedFormatMap) {
        // The ids in the merged map minus those from the preview result are the ones the widget
        // supplied; nothing is logged when there are none.
        Set<String> mergedFromWidgetBean = new LinkedHashSet<>(mergedFormatMap.keySet());
        mergedFromWidgetBean.removeAll(geomFormatKeys);
        if (mergedFromWidgetBean.isEmpty()) {
            return;
        }
        FineLoggerFactory.getLogger().info(
                "[DashboardConclusionChartDataFormatter] filled missing formats from widget bean, "
                        + "widget={}, mergedFromWidgetBean={}, dIds={}, fieldNames={}",
                widget == null ? null : widget.getClass().getSimpleName(),
                mergedFromWidgetBean,
                chartDataBean.getDIds(),
                chartDataBean.getFieldNames());
    }

    /**
     * 抽出所有 FormatDef（Text 图形与 label/tooltip 的 RichText，以及 facetY 的维度定义），按 did 索引。
     * 同一个 did 出现多次时后写入的覆盖先写入的。
     */
    private static Map<String, FormatDef> extractFormatMap(VanChartPreviewResult previewResult) {
        if (previewResult == null) {
            return Collections.emptyMap();
        }
        Map<String, FormatDef> formatMap = new HashMap<>();
        Geom[] geoms = previewResult.getGeoms();
        if (geoms != null) {
            // Entries are written per geom in this order: Text rich text, then label, then
            // tooltip, with facetY last. A later put overwrites an earlier one, so facetY wins for
            // a shared id.
            for (Geom geom : geoms) {
                if (geom == null) {
                    continue;
                }
                // Only Text geoms contribute their own rich text, while every geom contributes its
                // label and tooltip options.
                if (geom instanceof Text) {
                    putRichTextFormats(((Text) geom).getRich(), formatMap);
                }
                putGeomOptionFormats(geom.getOptions(), formatMap);
            }
        }
        if (previewResult.getFacetY() != null && previewResult.getFacetY().getDefs() != null) {
            for (Map.Entry<String, DimensionDef> entry : previewResult.getFacetY().getDefs().entrySet()) {
                if (entry.getValue() != null && entry.getValue().getFormat() != null) {
                    formatMap.put(entry.getKey(), entry.getValue().getFormat());
                }
            }
        }
        return formatMap;
    }

    private static void putGeomOptionFormats(GeomOption option, Map<String, FormatDef> formatMap) {
        if (option == null) {
            return;
        }
        // The label is read before the tooltip, so the tooltip's format overrides the label's for
        // the same id.
        if (option.getLabel() != null) {
            putRichTextFormats(option.getLabel().getRich(), formatMap);
        }
        TooltipConfig tooltip = option.getTooltip();
        if (tooltip != null) {
            putRichTextFormats(tooltip.getRich(), formatMap);
        }
    }

    private static void putRichTextFormats(RichText richText, Map<String, FormatDef> formatMap) {
        if (richText == null || richText.getFormatMap() == null) {
            return;
        }
        for (Map.Entry<String, FormatDef> entry : richText.getFormatMap().entrySet()) {
            // Null formats are skipped so that they never erase an earlier entry for that id.
            if (entry.getValue() != null) {
                formatMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private static List<Object> formatColumn(List<Object> values, FormatDef formatDef, Locale locale) {
        // A null or empty column is returned as the same object.
        if (CollectionUtils.isEmpty(values)) {
            return values;
        }
        return values.stream()
                .map(value -> formatValue(value, formatDef, locale))
                .collect(Collectors.toList());
    }

    private static List<Object> formatColumnWithDefault(List<Object> values, Locale locale) {
        if (CollectionUtils.isEmpty(values)) {
            return values;
        }
        return values.stream()
                .map(value -> formatValueWithDefault(value, locale))
                .collect(Collectors.toList());
    }

    /**
     * 无格式指标的默认展示：不加千分位，最多 2 位小数。
     */
    static Object formatValueWithDefault(Object value, Locale locale) {
        if (value == null) {
            return null;
        }
        Double numericValue = tryParseDouble(value);
        if (numericValue == null) {
            return value;
        }
        Locale targetLocale = locale == null ? Locale.CHINA : locale;
        NumberFormat numberFormat = NumberFormat.getNumberInstance(targetLocale);
        // There is no minimum number of fraction digits, so trailing zeros are dropped: 12.5
        // becomes "12.5" and 3.0 becomes "3".
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(DEFAULT_DECIMAL_PLACES);
        return numberFormat.format(numericValue);
    }

    /**
     * 把原始数值按 FormatDef 转换为最终展示字符串。
     *
     * <p>无法解析为数字的字段（如维度文本）保持原值，避免错改字符串维度。
     */
    static Object formatValue(Object value, FormatDef formatDef, Locale locale) {
        if (value == null) {
            return null;
        }
        // Strings ending in "%" arrive as fractions, so "12.5%" becomes 0.125 and then displays as
        // 12.5 under percent style.
        Double numericValue = tryParseDouble(value);
        if (numericValue == null) {
            return value;
        }
        Locale targetLocale = locale == null ? Locale.CHINA : locale;
        boolean percentStyle = isPercentStyle(formatDef);
        Integer formatDecimal = normalizeFormatDecimal(formatDef.getFormatDecimal());
        boolean numSeparators = formatDef.isNumSeparators();
        // Percent style multiplies by 100 and ignores numLevel. For example, 123456789 with
        // numLevel 2, formatDecimal 1 and separators on becomes 12345.6789 and then "12,345.7"
        // under Locale.CHINA.
        double displayValue = percentStyle
                ? numericValue * 100
                : scaleByNumLevel(numericValue, formatDef.getNumLevel());

        NumberFormat numberFormat = NumberFormat.getNumberInstance(targetLocale);
        numberFormat.setGroupingUsed(numSeparators);
        // A set decimal count is also the minimum, so formatDecimal 2 turns 3 into "3.00", and 0
        // shows integers.
        if (formatDecimal != null) {
            numberFormat.setMinimumFractionDigits(formatDecimal);
        }
        // An unset count gives at most two decimals, with no padding.
        numberFormat.setMaximumFractionDigits(formatDecimal == null
                ? DEFAULT_DECIMAL_PLACES
                : formatDecimal);
        return numberFormat.format(displayValue);
    }

    private static Double tryParseDouble(Object value) {
        try {
            // Every "%" is removed and the number is divided by 100, so "45%" becomes 0.45.
            if (value instanceof String && ((String) value).trim().endsWith("%")) {
                return Double.parseDouble(((String) value).trim().replace("%", "")) / 100;
            }
            // String.valueOf lets both Number objects and numeric strings parse.
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception ignored) {
            // Any parse failure returns null, which callers treat as not numeric and leave
            // unchanged.
            return null;
        }
    }

    private static boolean isPercentStyle(FormatDef formatDef) {
        if (formatDef == null) {
            return false;
        }
        // Any one of formatStyle 3, numLevel 5 or unit "%" selects percent handling.
        return formatDef.getFormatStyle() == 3
                || formatDef.getNumLevel() == 5
                || "%".equals(formatDef.getUnit());
    }

    private static Integer normalizeFormatDecimal(int formatDecimal) {
        // 负数表示未设置小数位，使用默认值
        return formatDecimal >= 0 ? formatDecimal : null;
    }

    private static double scaleByNumLevel(double value, int numLevel) {
        // formatValue checks for percent style before calling this, so level 5 never gets here
        // from there; levels 1, 5 and unknown values are returned unchanged.
        switch (numLevel) {
            case 2:
                return value / 10000;
            case 3:
                return value / 1_000_000;
            case 4:
                return value / 100_000_000;
            case 6:
                return value / 1000;
            default:
                return value;
        }
    }

    private static String getNumLevelSuffix(int numLevel, Locale locale) {
        // A level with no mapping gives an empty suffix, so appendUnitToFieldName may have nothing
        // to add.
        NumberUnit numberUnit = NUM_LEVEL_SUFFIX_MAP.get(numLevel);
        if (numberUnit == null) {
            return "";
        }
        return ProviderFactory.INSTANCE.getInternationalProvider()
                .getLocalText(locale, numberUnit.getLocalKey());
    }

    private static String defaultString(String value) {
        // Both null and empty become "", so suffix and unit can be concatenated directly.
        return StringUtils.isEmpty(value) ? "" : value;
    }
}

/*
 * Rescales a single-value BI result to a readable magnitude for measures whose settings request an
 * automatic unit. setExpressionAutoTimeUnit collects the dimension IDs of those measures, checks
 * that the result holds exactly one data row, and then processes each ID. For a table it rewrites
 * the value's formatted text and adds a localized magnitude suffix to the column header. For a
 * VanChart it only stores the chosen level on the matching format definitions. The level comes
 * from getNumLevel, which depends on the absolute value and on whether the locale is English; the
 * suffix map is static state written only in the static block.
 */
package com.solberix.plugin.conversation.data.postprocess;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.DimensionSettingsBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.format.FormatDef;
import com.solberix.dashboard.api.chart.grammar.geom.Geom;
import com.solberix.dashboard.api.chart.grammar.geom.Interval;
import com.solberix.dashboard.api.chart.grammar.geom.Line;
import com.solberix.dashboard.api.chart.grammar.geom.Pie;
import com.solberix.dashboard.api.chart.grammar.geom.Point;
import com.solberix.dashboard.api.chart.grammar.geom.WordCloud;
import com.solberix.dashboard.api.chart.style.DimensionDef;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.dashboard.api.chart.style.GeomOption;
import com.solberix.dashboard.api.chart.style.TooltipConfig;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataSumItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableHeader;
import com.solberix.dashboard.api.structure.result.preview.table.TablePreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.VanChartPreviewResult;
import com.solberix.plugin.conversation.type.NumberUnit;
import com.fr.stable.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

public class BIResultAutoTimeUnitProcessor {

    /**
     * 缓存位数对应的单位
     */
    private static final Map<Integer, NumberUnit> NUM_LEVEL_SUFFIX_MAP = new HashMap<>();

    static {
        // Keys are the level codes returned by getNumLevel and divided out in formatData. Level 1,
        // used below 1000, has no entry, so getNumLevelSuffix returns null and the header is left
        // as it is.
        NUM_LEVEL_SUFFIX_MAP.put(6, NumberUnit.THOUSAND);
        NUM_LEVEL_SUFFIX_MAP.put(2, NumberUnit.TEN_THOUSAND);
        NUM_LEVEL_SUFFIX_MAP.put(3, NumberUnit.MILLION);
        NUM_LEVEL_SUFFIX_MAP.put(4, NumberUnit.HUNDRED_MILLION);
    }

    /**
     * 设置BIResult的字段表达式自动时间单位
     * @param result           BI查询结果
     * @param widgetBean       数据图表配置
     * @param locale           国际化
     */
    public static void setExpressionAutoTimeUnit(BIResult result, WidgetBean widgetBean, Locale locale){
        // The widget is cast to TableWidgetBean unconditionally, so callers must pass one even for
        // chart results.
        List<String> autoTimeUnitFields = getAutoTimeUnitFields((TableWidgetBean) widgetBean);
        // Nothing changes unless at least one auto-unit field exists and the result has exactly
        // one data row; result types other than the two handled below are ignored.
        if (shouldApplyAutoTimeUnit(autoTimeUnitFields, result)) {
            if (result instanceof VanChartPreviewResult) {
                for (String fieldId : autoTimeUnitFields) {
                    setAutoTimeUnitForField(fieldId, (VanChartPreviewResult) result, locale);
                }
            } else if (result instanceof TablePreviewResult) {
                for (String fieldId : autoTimeUnitFields) {
                    setAutoTimeUnitForField(fieldId, (TablePreviewResult) result, (TableWidgetBean)widgetBean, locale);
                }
            }
        }
    }

    /**
     * Finds the header column whose dId equals fieldId, finds that measure's value in the single
     * leaf row, reformats the value at the chosen level and adjusts the column header. A fieldId
     * that is missing from the header, from the widget settings or from the row's values leaves
     * everything unchanged.
     */
    private static void setAutoTimeUnitForField(String fieldId, TablePreviewResult tablePreviewResult, TableWidgetBean tableWidgetBean, Locale locale) {
        List<TableHeader> header = tablePreviewResult.getHeader();
        // 查找fieldId对应的字段位于header的位置索引
        int targetIndex = -1;
        for (int i = 0; i < header.size(); i++) {
            if(StringUtils.equals(header.get(i).getdId(), fieldId)){
                targetIndex = i;
                break;
            }
        }
        if (targetIndex != -1) {
            // 获取明细数据
            TableDataItem tableDataItem = tablePreviewResult.getItems().get(0);
            // Follows the first child down to the leaf row; shouldApplyAutoTimeUnit has already
            // checked that each level has at most one child, so this is the only row.
            while (CollectionUtils.isNotEmpty(tableDataItem.getChildren())){
                tableDataItem = tableDataItem.getChildren().get(0);
            }
            // 设置该字段表达式的自动单位
            DimensionSettingsBean settings = getDimensionSetting(tableWidgetBean, fieldId);
            if (settings != null) {
                boolean numSeparators = settings.isNumSeparators();
                int formatDecimal = settings.getFormatDecimal();
                String unit = settings.getUnit();
                if (tableDataItem.getValues() != null) {
                    TableDataSumItem tableDataSumItem = tableDataItem.getValues().stream().filter(v -> StringUtils.equals(v.getdId(), fieldId)).findFirst().orElse(null);
                    if (tableDataSumItem != null) {
                        // The raw text must parse as a number; a non-numeric text throws
                        // NumberFormatException.
                        double value = Double.parseDouble(tableDataSumItem.getText());
                        int numLevel = getNumLevel(value, locale);
                        String formattedData = formatData(value, numLevel, numSeparators, formatDecimal);
                        tableDataSumItem.setFormatText(formattedData);

                        String text = header.get(targetIndex).getText();
                        String numLevelSuffix = getNumLevelSuffix(numLevel);
                        if (numLevelSuffix != null) {
                            // Example with unit "kg" and suffix X: "Weight(kg)" becomes
                            // "Weight(Xkg)", while a header not ending in "(kg)" gets "(X)"
                            // appended; String.replace rewrites every occurrence of "(kg)" in the
                            // text.
                            boolean hasExistingUnit = StringUtils.isNotEmpty(unit) && text.endsWith("(" + unit + ")");
                            String unitText;
                            if (hasExistingUnit) {
                                unitText = text.replace("(" + unit + ")", "(" + numLevelSuffix + unit + ")");
                            } else {
                                unitText = text + "(" + numLevelSuffix + ")";
                            }
                            header.get(targetIndex).setText(unitText);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a level code to its NumberUnit and then to that unit's localized text through the
     * international provider; returns null for codes without an entry.
     */
    private static String getNumLevelSuffix(int numLevel) {
        return Optional.ofNullable(NUM_LEVEL_SUFFIX_MAP.get(numLevel)).map(NumberUnit::getLocalKey).map(ProviderFactory.INSTANCE.getInternationalProvider()::getLocalText).orElse(null);
    }

    /**
     * Uses only the first geom and the first row of the matching data-model column. The level is
     * written onto format definitions, and this method leaves the data values unchanged.
     */
    private static void setAutoTimeUnitForField(String fieldId, VanChartPreviewResult previewResult, Locale locale) {

        Geom[] geoms = previewResult.getGeoms();
        Geom geom = geoms[0];
        VanDataModelProvider dataModel = geom.getDataModel();
        List<Field> fields = dataModel.getFields();
        // 查找fieldId对应的字段位于 VanDataModelProvider的位置索引
        int targetIndex = -1;
        for (int i = 0; i < fields.size(); i++) {
            if(StringUtils.equals(fields.get(i).getId(), fieldId)){
                targetIndex = i;
                break;
            }
        }
        if (targetIndex != -1) {
            // 获取字段的值
            Double value = (Double) dataModel.getColData().get(targetIndex).get(0);
            int numLevel = getNumLevel(value, locale);
            if (geom instanceof WordCloud) {
                Map<String, FormatDef> formatMap = ((WordCloud) geom).getRich().getFormatMap();
                FormatDef formatDef = formatMap.get(fieldId);
                if (formatDef != null) {
                    formatDef.setNumLevel(numLevel);
                }
            } else if (geom instanceof Pie) {
                GeomOption options = geom.getOptions();
                Map<String, FormatDef> formatMap = options.getLabel().getRich().getFormatMap();
                FormatDef formatDef = formatMap.get(fieldId);
                if (formatDef != null) {
                    formatDef.setNumLevel(numLevel);
                }
            } else if (geom instanceof Interval || geom instanceof Line || geom instanceof Point) {
                // 对于柱状图、折线图、散点图，修改dimensionDef
                Map<String, DimensionDef> defs = previewResult.getFacetY().getDefs();
                DimensionDef dimensionDef = defs.get(fieldId);
                if (dimensionDef != null) {
                    dimensionDef.getFormat().setNumLevel(numLevel);
                }
                GeomOption options = geom.getOptions();
                Map<String, FormatDef> formatMap = options.getLabel().getRich().getFormatMap();
                FormatDef formatDef = formatMap.get(fieldId);
                if (formatDef != null) {
                    formatDef.setNumLevel(numLevel);
                }
            }
            // The tooltip format is updated for every geom kind, including kinds not matched by
            // the branches above.
            GeomOption options = geom.getOptions();
            TooltipConfig tooltip = options.getTooltip();
            Map<String, FormatDef> formatMap = tooltip.getRich().getFormatMap();
            FormatDef formatDef = formatMap.get(fieldId);
            if (formatDef != null) {
                formatDef.setNumLevel(numLevel);
            }
        }
    }

    /**
     * 获取自动单位的字段id
     * @param tableWidgetBean
     * @return
     */
    private static List<String> getAutoTimeUnitFields(TableWidgetBean tableWidgetBean) {
        List<String> autoTimeUnitFieldId = new ArrayList<>();
        // Groups dimension IDs by the field ID they reference, since several dimensions can point
        // at the same measure; the measure ID is later used as the lookup key.
        Map<String, List<String>> idMap = new HashMap<>();
        for (WidgetDimensionBean widgetDimensionBean : tableWidgetBean.getDimensions().values()) {
            idMap.computeIfAbsent(widgetDimensionBean.getFieldId(), e -> new ArrayList<>()).add(widgetDimensionBean.getId());
        }
        // A measure is treated as auto-unit when a cal setting has numLevel 0. Each dimension id
        // is added only once.
        for (WidgetMeasureBean widgetMeasure : ListUtils.emptyIfNull(tableWidgetBean.getWidgetMeasures())) {
            if (widgetMeasure.getGroup() !=  null){
                for (FieldGroupMeasuresValue value : widgetMeasure.getGroup().values()) {
                    if (value.getCal() != null) {
                        for (FieldGroupMeasuresValue fieldGroupMeasuresValue : value.getCal().values()) {
                            DimensionSettingsBean settings = fieldGroupMeasuresValue.getSettings();
                            if (settings != null && settings.getNumLevel() == 0) {
                                // The returned list holds dimension IDs, not measure IDs, because
                                // headers and chart fields are matched by dimension ID; a measure
                                // that no dimension references adds nothing.
                                if (idMap.containsKey(widgetMeasure.getId())) {
                                    idMap.get(widgetMeasure.getId()).stream().filter(id -> !autoTimeUnitFieldId.contains(id)).forEach(autoTimeUnitFieldId::add);
                                }
                            }
                        }
                    }
                }
            }
        }
        return autoTimeUnitFieldId;
    }

    /**
     * 获取图表配置中fieldId对应字段设置的Setting
     * @param tableWidgetBean       图表配置bean
     * @param fieldId               fieldId
     * @return
     */
    private static DimensionSettingsBean getDimensionSetting(TableWidgetBean tableWidgetBean, String fieldId) {
        // Translates the dimension ID back to its field ID, then returns the first non-null cal
        // settings of the measure with that ID. That need not be the setting that had numLevel 0,
        // and the method returns null when nothing matches.
        String id = tableWidgetBean.getDimensions().values().stream().filter(d -> StringUtils.equals(d.getId(), fieldId)).findFirst().map(WidgetDimensionBean::getFieldId).orElse(null);
        for (WidgetMeasureBean widgetMeasure : tableWidgetBean.getWidgetMeasures()) {
            if (StringUtils.equals(id, widgetMeasure.getId()) && widgetMeasure.getGroup() !=  null){
                for (FieldGroupMeasuresValue value : widgetMeasure.getGroup().values()) {
                    if (value.getCal() != null) {
                        for (FieldGroupMeasuresValue fieldGroupMeasuresValue : value.getCal().values()) {
                            DimensionSettingsBean settings = fieldGroupMeasuresValue.getSettings();
                            if (settings != null) {
                                return settings;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 图表结果确认执行自动设置时间单位
     * @param autoTimeUnitFields
     * @param result
     * @return
     */
    private static boolean shouldApplyAutoTimeUnit(List<String> autoTimeUnitFields, BIResult result) {
        if (CollectionUtils.isEmpty(autoTimeUnitFields)) {
            return false;
        }
        if (result instanceof TablePreviewResult) {
            // 如果表格数据结果只有一行，此时才执行自动单位
            TablePreviewResult tablePreviewResult = (TablePreviewResult) result;
            // Table check: there must be exactly one top-level item, and every level below it must
            // have at most one child, so the result is a single leaf row. An item whose chain has
            // 1, then 1, then 0 children passes; two children at any level fail.
            if (tablePreviewResult.getItems().size() != 1){
                return false;
            }
            TableDataItem tableDataItem = tablePreviewResult.getItems().get(0);
            while (tableDataItem.getChildren() != null && CollectionUtils.isNotEmpty(tableDataItem.getChildren())){
                if (tableDataItem.getChildren().size() > 1){
                    return false;
                }
                tableDataItem = tableDataItem.getChildren().get(0);
            }
            return true;
        } else if (result instanceof VanChartPreviewResult) {
            // 如果ValueList中只有一个元素的时候，才进行自动单位设置
            VanChartPreviewResult previewResult = (VanChartPreviewResult) result;
            Geom[] geoms = previewResult.getGeoms();
            // Chart check: there must be exactly one geom, and its first data column must hold
            // exactly one value; a null geoms array, several geoms or several rows all return
            // false.
            if (geoms != null && geoms.length == 1) {
                Geom geom = geoms[0];
                VanDataModelProvider dataModel = geom.getDataModel();
                List<List<Object>> colData = dataModel.getColData();
                int rowCount = colData.get(0).size();
                return rowCount == 1;
            }
            return false;
        }
        return false;
    }

    /**
     * 根据数据的绝对值获取转换单位
     *
     * @param value
     * @return
     */
    private static int getNumLevel(double value, Locale locale) {
        // Uses the absolute value, so -25000 behaves like 25000. Examples: 500 gives 1, 5000 gives
        // 6, 25000 gives 2 (6 in English), 5000000 gives 3, and 250000000 gives 4 (3 in English),
        // so English never uses levels 2 or 4.
        value = Math.abs(value);
        if (value < 1000) {
            return 1;
        } else if (value < 10000) {
            return 6;
        } else if (value < 1000000) {
            if (isEnglish(locale)){
                return 6;
            }
            return 2;
        } else if (value < 100000000) {
            return 3;
        }
        if (isEnglish(locale)){
            return 3;
        }
        return 4;
    }

    private static boolean isEnglish(Locale locale) {
        // Compares the language code only, so every English region counts.
        return locale.getLanguage().equals(Locale.ENGLISH.getLanguage());
    }

    /**
     * 按转换单位格式化数据
     *
     * @param value
     * @param numLevel
     * @param numSeparators
     * @param formatDecimal
     * @return
     */
    private static String formatData(double value, int numLevel, boolean numSeparators, int formatDecimal) {
        double v;
        // Divides by the factor for the level code: 25000 at level 2 gives 2.5 and 5432.1 at level
        // 6 gives 5.4321. Level 1 and any other code leave the value unchanged.
        switch (numLevel) {
            case 2:
                v = value / 10000d;
                break;
            case 3:
                v = value / 1000000d;
                break;
            case 4:
                v = value / 100000000d;
                break;
            case 6:
                v = value / 1000d;
                break;
            default:
                v = value;
        }
        // Fraction digits are fixed at exactly formatDecimal, rounding in NumberFormat's default
        // HALF_EVEN mode, so 5.4321 with 2 decimals prints 5.43. Grouping follows numSeparators,
        // and symbols come from the JVM default locale.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(formatDecimal);
        nf.setMaximumFractionDigits(formatDecimal);
        nf.setGroupingUsed(numSeparators);
        return nf.format(v);
    }

}

/*
 * Rescales numeric measures whose magnitude setting is automatic, but only when the query result
 * holds a single row. setExpressionAutoTimeUnit collects the qualifying dimension ids from the
 * widget and checks the result's shape. For each id it then either records a magnitude level on
 * the chart's format definitions, or, for tables, formats the single value itself and adds a
 * magnitude suffix to the column header. getNumLevel picks a level code from the absolute value,
 * and formatData and NUM_LEVEL_SUFFIX_MAP both key on those codes. Every change is made in place
 * on the result objects passed in.
 */
package com.solberix.plugin.conversation.data.postprocess;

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
import com.fr.stable.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 根据数据大小自动设置数值量级单位
 * 仅在结果只有一行数据、且度量的量级设置为自动时进行调整
 */
public class BIResultAutoTimeUnitProcessor {

    /**
     * Maps the level codes returned by getNumLevel to the suffix written into table headers. Code
     * 1, used for values below 1000, has no entry, so those headers stay unchanged. The codes do
     * not rise with magnitude: 6 (divide by 1000) sits between 1 and 2 (divide by 10000).
     */
    private static final Map<Integer, String> NUM_LEVEL_SUFFIX_MAP = new HashMap<>();

    static {
        NUM_LEVEL_SUFFIX_MAP.put(6, "千");
        NUM_LEVEL_SUFFIX_MAP.put(2, "万");
        NUM_LEVEL_SUFFIX_MAP.put(3, "百万");
        NUM_LEVEL_SUFFIX_MAP.put(4, "亿");
    }

    /**
     * @param result       查询结果
     * @param widgetBean   组件
     */
    public static void setExpressionAutoTimeUnit(BIResult result, WidgetBean widgetBean) {
        // The widget is treated as a TableWidgetBean for both chart and table results, because the
        // measure and dimension settings are read from that type.
        List<String> autoTimeUnitFields = getAutoTimeUnitFields((TableWidgetBean) widgetBean);
        // Fields are collected before the shape check, so an empty list ends the work before the
        // result is inspected at all.
        if (shouldApplyAutoTimeUnit(autoTimeUnitFields, result)) {
            // Only chart and table previews are handled. Any other BIResult passes through
            // unchanged.
            if (result instanceof VanChartPreviewResult) {
                for (String fieldId : autoTimeUnitFields) {
                    setAutoTimeUnitForField(fieldId, (VanChartPreviewResult) result);
                }
            } else if (result instanceof TablePreviewResult) {
                for (String fieldId : autoTimeUnitFields) {
                    setAutoTimeUnitForField(fieldId, (TablePreviewResult) result, (TableWidgetBean) widgetBean);
                }
            }
        }
    }

    /**
     * Table path. It formats the value text directly and rewrites the header, whereas the chart
     * path only records a level.
     */
    private static void setAutoTimeUnitForField(String fieldId, TablePreviewResult tablePreviewResult, TableWidgetBean tableWidgetBean) {
        List<TableHeader> header = tablePreviewResult.getHeader();
        int targetIndex = -1;
        // Finds the header column whose dId equals the dimension id. If there is no match,
        // targetIndex stays -1 and nothing is changed.
        for (int i = 0; i < header.size(); i++) {
            if (StringUtils.equals(header.get(i).getdId(), fieldId)) {
                targetIndex = i;
                break;
            }
        }
        if (targetIndex != -1) {
            TableDataItem tableDataItem = tablePreviewResult.getItems().get(0);
            // shouldApplyAutoTimeUnit has already confirmed that each level has at most one child,
            // so following the first child reaches the single leaf row.
            while (CollectionUtils.isNotEmpty(tableDataItem.getChildren())) {
                tableDataItem = tableDataItem.getChildren().get(0);
            }
            DimensionSettingsBean settings = getDimensionSetting(tableWidgetBean, fieldId);
            if (settings != null) {
                boolean numSeparators = settings.isNumSeparators();
                int formatDecimal = settings.getFormatDecimal();
                String unit = settings.getUnit();
                if (tableDataItem.getValues() != null) {
                    // The leaf's value list holds one sum item per measure column. The one whose
                    // dId matches is the cell to rewrite.
                    TableDataSumItem tableDataSumItem = tableDataItem.getValues()
                            .stream()
                            .filter(v -> StringUtils.equals(v.getdId(), fieldId))
                            .findFirst()
                            .orElse(null);
                    if (tableDataSumItem != null) {
                        // The raw cell text must parse as a number. The level and the division
                        // both come from this unformatted value.
                        double value = Double.parseDouble(tableDataSumItem.getText());
                        int numLevel = getNumLevel(value);
                        // 写入数据
                        String formattedData = formatData(value, numLevel, numSeparators, formatDecimal);
                        tableDataSumItem.setFormatText(formattedData);
                        String text = header.get(targetIndex).getText();
                        // 写入头部
                        String numLevelSuffix = NUM_LEVEL_SUFFIX_MAP.get(numLevel);
                        if (numLevelSuffix != null) {
                            // If the header already ends in "(unit)", the suffix is inserted
                            // inside those parentheses, so "Sales(kg)" becomes
                            // "Sales(<suffix>kg)". Otherwise "(<suffix>)" is appended to the
                            // header text.
                            boolean hasExistingUnit = StringUtils.isNotEmpty(unit) && text.endsWith("(" + unit + ")");
                            String unitText = hasExistingUnit
                                    ? text.replace("(" + unit + ")", "(" + numLevelSuffix + unit + ")")
                                    : text + "(" + numLevelSuffix + ")";
                            header.get(targetIndex).setText(unitText);
                        }
                    }
                }
            }
        }
    }

    /**
     * Chart path. Only the numLevel on the format definitions is set here; no text is formatted.
     */
    private static void setAutoTimeUnitForField(String fieldId, VanChartPreviewResult previewResult) {
        Geom[] geoms = previewResult.getGeoms();
        // shouldApplyAutoTimeUnit has already required exactly one geom, so index 0 is the only
        // one.
        Geom geom = geoms[0];
        VanDataModelProvider dataModel = geom.getDataModel();
        int targetIndex = -1;
        List<Field> fields = dataModel.getFields();
        for (int i = 0; i < fields.size(); i++) {
            if (StringUtils.equals(fields.get(i).getId(), fieldId)) {
                targetIndex = i;
                break;
            }
        }
        if (targetIndex != -1) {
            // colData is indexed by field first and then by row. Row 0 is the single row the shape
            // check allowed.
            Double value = (Double) dataModel.getColData().get(targetIndex).get(0);
            // 1.获取量级
            int numLevel = getNumLevel(value);
            // The format maps touched depend on the geom kind. Word clouds use their own rich map,
            // pies their label map, and interval, line and point geoms both their y facet
            // definitions and their label map.
            if (geom instanceof WordCloud) {
                Map<String, FormatDef> formatMap = ((WordCloud) geom).getRich().getFormatMap();
                FormatDef formatDef = formatMap.get(fieldId);
                if (formatDef != null) {
                    formatDef.setNumLevel(numLevel);
                }
            } else if (geom instanceof Pie) {
                GeomOption options = geom.getOptions();
                // 获取format配置
                Map<String, FormatDef> formatMap = options.getLabel().getRich().getFormatMap();
                FormatDef formatDef = formatMap.get(fieldId);
                if (formatDef != null) {
                    formatDef.setNumLevel(numLevel);
                }
            } else if (geom instanceof Interval || geom instanceof Line || geom instanceof Point) {
                Map<String, DimensionDef> defs = previewResult.getFacetY().getDefs();
                DimensionDef dimensionDef = defs.get(fieldId);
                if (dimensionDef != null) {
                    // 设置量级
                    dimensionDef.getFormat().setNumLevel(numLevel);
                }
                GeomOption options = geom.getOptions();
                // 获取format配置
                Map<String, FormatDef> formatMap = options.getLabel().getRich().getFormatMap();
                FormatDef formatDef = formatMap.get(fieldId);
                if (formatDef != null) {
                    formatDef.setNumLevel(numLevel);
                }
            }
             // The tooltip format is updated for every geom reached here, whatever its kind,
             // including kinds that matched none of the branches above.
             GeomOption options = geom.getOptions();
             // 获取tooltip的format配置
             TooltipConfig tooltip = options.getTooltip();
             Map<String, FormatDef> formatMap = tooltip.getRich().getFormatMap();
             FormatDef formatDef = formatMap.get(fieldId);
             if (formatDef != null) {
                 formatDef.setNumLevel(numLevel);
             }
        }
    }

    /**
     * Returns the dimension ids whose measure has level 0, which means automatic. Dimensions refer
     * to a measure by field id, so every dimension built on a qualifying measure is included. Its
     * ids are added only once, however many settings entries qualify.
     */
    private static List<String> getAutoTimeUnitFields(TableWidgetBean tableWidgetBean) {
        List<String> autoTimeUnitFieldId = new ArrayList<>();
        // Groups dimension ids by the field id they point at, so one measure id can expand to
        // several dimension ids.
        Map<String, List<String>> idMap = new HashMap<>();
        for (WidgetDimensionBean widgetDimensionBean : tableWidgetBean.getDimensions().values()) {
            idMap.computeIfAbsent(widgetDimensionBean.getFieldId(), e -> new ArrayList<>()).add(widgetDimensionBean.getId());
        }
        for (WidgetMeasureBean widgetMeasure : tableWidgetBean.getWidgetMeasures()) {
            if (widgetMeasure.getGroup() != null) {
                for (FieldGroupMeasuresValue value: widgetMeasure.getGroup().values()) {
                    if (value.getCal() != null) {
                        // Only the settings inside each group entry's cal map are checked. A group
                        // entry's own settings are never read.
                        for (FieldGroupMeasuresValue fieldGroupMeasuresValue : value.getCal().values()) {
                            DimensionSettingsBean settings = fieldGroupMeasuresValue.getSettings();
                            if (settings != null && settings.getNumLevel() == 0 && idMap.containsKey(widgetMeasure.getId())
                                    && !autoTimeUnitFieldId.containsAll(idMap.get(widgetMeasure.getId()))) {
                                autoTimeUnitFieldId.addAll(idMap.get(widgetMeasure.getId()));
                            }
                        }
                    }
                }
            }
        }
        return autoTimeUnitFieldId;
    }

    /**
     * Resolves the dimension id to its field id, finds the measure with that id, and returns the
     * first non-null settings in the same group-then-cal order used when collecting fields. That
     * settings object is not necessarily the one whose level was 0.
     */
    private static DimensionSettingsBean getDimensionSetting(TableWidgetBean tableWidgetBean, String fieldId) {
        String id = tableWidgetBean.getDimensions().values().stream()
                .filter(d -> StringUtils.equals(d.getId(), fieldId))
                .findFirst().map(WidgetDimensionBean::getFieldId).orElse(null);
        for (WidgetMeasureBean widgetMeasure : tableWidgetBean.getWidgetMeasures()) {
            if (StringUtils.equals(id, widgetMeasure.getId())) {
                if (widgetMeasure.getGroup() != null) {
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
        }
        return null;
    }

    private static boolean shouldApplyAutoTimeUnit(List<String> autoTimeUnitFields, BIResult result) {
        // 组件中不存在任何字段未指定时间单位，因此无需做调整
        if (CollectionUtils.isEmpty(autoTimeUnitFields)) {
            return false;
        }
        if (result instanceof TablePreviewResult) {
            TablePreviewResult tablePreviewResult = (TablePreviewResult) result;
            // A table qualifies only with exactly one top-level item and a single child at every
            // nested level, meaning one total row.
            if (tablePreviewResult.getItems().size() != 1) {
                return false;
            }
            TableDataItem tableDataItem = tablePreviewResult.getItems().get(0);
            while (tableDataItem.getChildren() != null && CollectionUtils.isNotEmpty(tableDataItem.getChildren())) {
                if (tableDataItem.getChildren().size() > 1) {
                    return false;
                } else {
                    tableDataItem = tableDataItem.getChildren().get(0);
                }
            }
            return true;
        } else if (result instanceof VanChartPreviewResult) {
            VanChartPreviewResult previewResult = (VanChartPreviewResult) result;
            Geom[] geoms = previewResult.getGeoms();
            // A chart qualifies only with exactly one geom whose first column holds exactly one
            // value, meaning no dimension splits the data.
            if (geoms != null && geoms.length == 1) {
                Geom geom = geoms[0];
                // 无维度仅一组数据
                VanDataModelProvider dataModel = geom.getDataModel();
                List<List<Object>> colData = dataModel.getColData();
                int rowCount = colData.get(0).size();
                return rowCount == 1;
            }
        }
        return false;
    }

    /**
     * The sign is dropped first, so -5000000 is treated as 5000000. Boundaries are
     * lower-inclusive: 999 → 1, 1000 → 6, 10000 → 2, 1000000 → 3, 100000000 → 4.
     */
    private static int getNumLevel(double value) {
        value = Math.abs(value);
        // 根据数据的大小来设置合适的量级
        int numLevel;
        if (value < 1000) {
            numLevel = 1;
        } else if (value < 10000) {
           numLevel = 6;
        } else if (value < 1000000) {
            numLevel = 2;
        } else if (value < 100000000) {
            numLevel = 3;
        } else {
            numLevel = 4;
        }
        return numLevel;
    }

    /**
     * The divisor is chosen by level code. Level 1, or any unknown code, leaves the value as it
     * is.
     */
    private static String formatData(double value, int numLevel, boolean numSeparators, int formatDecimal) {
        double v;
        switch (numLevel) {
            case 6:
                v = value / 1000;
                break;
            case 2:
                v = value / 10000;
                break;
            case 3:
                v = value / 1000000;
                break;
            case 4:
                v = value / 100000000;
                break;
            default:
                v = value;
                break;
        }
        // Uses the default locale's number format with exactly formatDecimal fraction digits.
        // Example: 1234567 at level 3 with 1 decimal becomes 1.234567 and is shown as "1.2".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(formatDecimal);
        nf.setMaximumFractionDigits(formatDecimal);
        nf.setGroupingUsed(numSeparators);
        return nf.format(v);
    }
}

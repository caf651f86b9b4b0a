/*
 * Applies the table widget's number-format settings to chart column data in place. Formatting runs
 * in three passes. The first collects unit level, decimal places and a percent flag per measure id
 * from each measure's group calculations. The second copies these onto each dimension id whose
 * dimension is built on that measure. The third rescales and rounds each column that has settings,
 * and records the unit type per column in a list parallel to the columns. Columns without settings
 * are left untouched and get a null unit entry.
 */
package com.solberix.plugin.conversation.service.helper;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.model.intent.base.NumberUnitType;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ChartDataFormatHelper {
    public static void formatChartData(TableWidgetBean tableWidgetBean, ChartDataBean chartDataBean){
        Map<String, Integer> numLevelMap = new HashMap<>();
        Map<String, Integer> formatDecimalMap = new HashMap<>();
        Set<String> percentMeasureIds = new HashSet<>();
        for (WidgetMeasureBean widgetMeasure : tableWidgetBean.getWidgetMeasures()) {
            String measureId = widgetMeasure.getId();
            // Settings are stored under the measure id, which is the field id of the dimensions
            // built on this measure.
            for (Map.Entry<String, FieldGroupMeasuresValue> entry : MapUtils.emptyIfNull(widgetMeasure.getGroup()).entrySet()) {
                // only the first calculation entry is used
                for (Map.Entry<String, FieldGroupMeasuresValue> calEntry : MapUtils.emptyIfNull(entry.getValue().getCal()).entrySet()) {
                    // A calculation with no settings still gets unit level 1 but no decimal entry,
                    // so its column later falls back to 2 decimals. Format style 3 marks the
                    // measure as a percentage.
                    if (calEntry.getValue().getSettings() != null) {
                        numLevelMap.put(measureId, calEntry.getValue().getSettings().getNumLevel());
                        formatDecimalMap.put(measureId, calEntry.getValue().getSettings().getFormatDecimal());
                        if (calEntry.getValue().getSettings().getFormatStyle() == 3) {
                            percentMeasureIds.add(measureId);
                        }
                    } else {
                        numLevelMap.put(measureId, 1);
                    }
                    // Leaves the cal loop only. A later group entry of the same measure overwrites
                    // the earlier settings.
                    break;
                }
            }

        }
        // Copies settings from the field-id key onto the dId key, so the loop below can look up by
        // dId. The percent flag is copied too, so every dimension on the same field keeps it.
        for (String fieldId : chartDataBean.getDIds()) {
            // Ids with no matching dimension, or whose field has no collected settings, get no
            // entries. Their columns stay unformatted.
            WidgetDimensionBean widgetDimensionBean = tableWidgetBean.getDimensions().get(fieldId);
            if(widgetDimensionBean!=null){
                if (numLevelMap.containsKey(widgetDimensionBean.getFieldId())) {
                    numLevelMap.put(fieldId, numLevelMap.get(widgetDimensionBean.getFieldId()));
                }
                if(percentMeasureIds.contains(widgetDimensionBean.getFieldId())){
                    percentMeasureIds.add(fieldId);
                }
                if(formatDecimalMap.containsKey(widgetDimensionBean.getFieldId())){
                    formatDecimalMap.put(fieldId,formatDecimalMap.get(widgetDimensionBean.getFieldId()));
                }
            }
        }
        List<NumberUnitType> numberUnitTypes = new ArrayList<>();
        // Columns are indexed by position in fieldIds, while settings are looked up by the dId at
        // the same position. The two lists must therefore have equal length and order.
        for (int i = 0; i < chartDataBean.getFieldIds().size(); i++) {
            String did = chartDataBean.getDIds().get(i);
            if (numLevelMap.containsKey(did)) {
                NumberUnitType numberUnitType = NumberUnitType.parse(numLevelMap.get(did));
                Integer formatDecimal = formatDecimalMap.getOrDefault(did,2);
                // A stored -1 decimal setting, like a missing one, becomes 2. Percentages get two
                // extra places because their values are held as fractions. For example, 1 decimal
                // for a percent column becomes 3, so 12.3% is kept as 0.123.
                formatDecimal = formatDecimal == -1 ? 2 : formatDecimal;
                formatDecimal= percentMeasureIds.contains(did)? formatDecimal +2: formatDecimal;
                numberUnitTypes.add(numberUnitType);
                List<Object> objects = chartDataBean.getFieldData().get(i);
                // Widgets of type 4 only convert values to Double, with no scaling or rounding.
                // Values that fail to parse are kept as they are.
                if (tableWidgetBean.getType() != 4) {
                    chartDataBean.getFieldData().set(i, formatWithUnit(objects, numberUnitType, formatDecimal));
                }else {
                    chartDataBean.getFieldData().set(i, objects.stream().map(o -> {
                        try {
                            return Double.parseDouble(String.valueOf(o));
                        } catch (Exception e) {
                            return o;
                        }
                    }).collect(Collectors.toList()));
                }
            }else {
                numberUnitTypes.add(null);
            }
        }
        chartDataBean.setNumberUnitTypes(numberUnitTypes);
    }

    private static List<Object> formatWithUnit(List<Object> datas, NumberUnitType numberUnitType,int formatDecimal){
        try {
        // The factor stays 1 for a null unit type or for any unit without a case below. In that
        // situation values are only rounded.
        int factor = 1;
        if (numberUnitType != null) {
            switch (numberUnitType) {
                case THOUSAND:
                    factor = 1000;
                    break;
                case TEN_THOUSAND:
                    factor = 10000;
                    break;
                case MILLION:
                    factor = 1000000;
                    break;
                case HUNDRED_MILLION:
                    factor = 100000000;
                    break;
                default:
                    break;
            }
        }
        int finalFactor = factor;
        return datas.stream()
                .map(d -> {
                    // Strings with a trailing percent sign are turned into fractions, for example
                    // "12.5%" becomes 0.125, before scaling.
                    if (d instanceof String && ((String) d).trim().endsWith("%")) {
                        return Double.parseDouble(((String) d).trim().replace("%", "")) / 100.0;
                    } else {
                        return d;
                    }
                })
                .map(d -> d == null ? null :
                        Double.valueOf(round(Double.parseDouble(d.toString()) / finalFactor, formatDecimal))
                )
                .collect(Collectors.toList());
        }catch (Exception e){
            // Any value that fails to parse aborts the whole column. The original list is returned
            // unformatted and the error is logged.
            FineLoggerFactory.getLogger().error("format convert error,",e);
        }
        return datas;
    }

    private static double round(double number, int decimalPlaces) {
        double scale = Math.pow(10, decimalPlaces);
        // Half-up rounding through Math.round on the scaled value. For example, 12.3456 at 2
        // places becomes 1234.56, which rounds to 1235 and gives 12.35.
        return (double) Math.round(number * scale) / scale;
    }
}

/*
 * Gives date-typed widget measures a default date format. For each measure whose id resolves to a
 * date field, every group entry without settings receives new settings whose date format map holds
 * type 1. Entries that already have settings are left unchanged, even if those settings lack a
 * date format. Measures whose id matches no table field are skipped.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.dimension.chart.DimensionSettingsBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@AutoBind
public class DateFormatAssembly implements WidgetComputationalAssembly {
    @Override
    public void assemble(WidgetGenerationContext context) {
        List<WidgetMeasureBean> widgetMeasures = context.getWidget().getWidgetMeasures();
        for (WidgetMeasureBean widgetMeasure : widgetMeasures) {
            Optional<TableFieldInfo> tableFieldInfoById = context.getTableFieldInfoById(widgetMeasure.getId());
            if (!tableFieldInfoById.isPresent()) {
                continue;
            }
            TableFieldInfo tableFieldInfo = tableFieldInfoById.get();
            if (SchemaUtil.isDate(tableFieldInfo.getType())) {
                // The group map is iterated without a null check, so date measures must have one.
                // Only its top-level values are filled in; nested cal entries are not touched.
                Map<String, FieldGroupMeasuresValue> group = widgetMeasure.getGroup();
                for (FieldGroupMeasuresValue value : group.values()) {
                    DimensionSettingsBean settings = value.getSettings();
                    if (settings == null) {
                        settings = new DimensionSettingsBean();
                        Map<String, Integer> dateFormat = new HashMap<>();
                        dateFormat.put("type", 1);
                        settings.setDateFormat(dateFormat);
                        value.setSettings(settings);
                    }
                }
            }
        }
    }
}

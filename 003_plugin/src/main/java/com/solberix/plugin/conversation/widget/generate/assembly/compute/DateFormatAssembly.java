/*
 * Gives each date-typed measure a default date format in every group entry that has no dimension
 * settings yet. For each widget measure it looks up the field's schema by id and skips ids with no
 * schema entry or a non-date type. It creates settings only where a group value's settings are
 * null, so settings that already exist are not overwritten.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.compute;

import com.solberix.dashboard.api.bean.widget.dimension.chart.DimensionSettingsBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetComputationalAssembly;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
                Map<String, FieldGroupMeasuresValue> group = widgetMeasure.getGroup();
                for (FieldGroupMeasuresValue value : group.values()) {
                    DimensionSettingsBean settings = value.getSettings();
                    // A group value that already has settings keeps them as they are, even if they
                    // carry no date format.
                    if (settings == null) {
                        settings = new DimensionSettingsBean();
                        Map<String, Integer> dateFormat = new HashMap<>();
                        // The format type depends only on the context language: exactly Locale.US
                        // gives 0, and any other locale gives 1, so Locale.UK or Locale.ENGLISH
                        // also yield 1.
                        dateFormat.put("type", Locale.US.equals(context.getContextLanguage()) ? 0 : 1);
                        settings.setDateFormat(dateFormat);
                        value.setSettings(settings);
                    }
                }
            }
        }
    }
}

/*
 * Completes headers for group and detail tables. Each header whose dId maps to a dimension with a
 * field id gets a unit, derived by comparing that field id with a preview id. The header is then
 * passed to DataProcessUtil.processHeader together with the schema and the dimension.
 */
package com.solberix.plugin.conversation.data.format.builder;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.solberix.plugin.conversation.data.format.FieldsHeaderBuilderContext;
import com.solberix.plugin.conversation.data.util.DataProcessUtil;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 表格字段头部构建器
 * 支持图表类型: 分组表、明细表
 */
@AutoBind
public class TableFieldsHeaderBuilder implements FieldsHeaderBuilder {

    @Override
    public void build(FieldsHeaderBuilderContext context) {
        ChatResultData chatResultData = context.getChatResultData();
        Map<String, WidgetDimensionBean> dimensions = context.getDimensions();
        List<HeaderCell> headers = chatResultData.getHeaders();
        for (HeaderCell headerCell : headers) {
            String did = headerCell.getDId();
            // The preview id is modelId, an underscore and the code points of the header text. It
            // is built before the skip checks below, so headers that are skipped compute it too.
            String previewFieldId = String.format("%s_%s", context.getModelId(), DataProcessUtil.toUnicodeCodePoints(headerCell.getText()));
            // Headers whose dId has no dimension, or whose dimension lacks a field id, are left
            // untouched.
            if (dimensions == null || !dimensions.containsKey(did)) {
                continue;
            }
            WidgetDimensionBean dimension = dimensions.get(did);
            if (dimension == null || dimension.getFieldId() == null) {
                continue;
            }
            String dimensionFieldId = dimension.getFieldId();
            String unit = DataProcessUtil.extractUnicodeUnit(dimensionFieldId, previewFieldId);
            String fieldId = dimensionFieldId != null ? dimensionFieldId : previewFieldId;
            DataProcessUtil.processHeader(headerCell, context.getSubjectSchemaBean(), dimension, fieldId, unit);
        }
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Arrays.asList(ChartType.GROUP_TABLE, ChartType.DETAIL_TABLE);
    }
}

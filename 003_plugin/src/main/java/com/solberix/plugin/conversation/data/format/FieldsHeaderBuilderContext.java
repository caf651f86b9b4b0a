/*
 * Bundles the inputs a FieldsHeaderBuilder reads when it enriches result header cells. Lombok
 * generates the getters, setters and a builder, so callers assemble it with
 * FieldsHeaderBuilderContext.builder() and pass it to a build implementation.
 */
package com.solberix.plugin.conversation.data.format;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.structure.result.preview.table.VanChartPreviewResult;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.type.ChartType;
import lombok.Builder;
import lombok.Data;

import java.util.Map;

@Data
@Builder
public class FieldsHeaderBuilderContext {
    private ChartType chartType;
    private ChatResultData chatResultData;
    /**
     * 数据源ID
     */
    private String modelId;
    /**
     * 主题模型结构
     */
    private SubjectSchemaBean subjectSchemaBean;
    /**
     * 图表字段/维度信息
     */
    private Map<String, WidgetDimensionBean> dimensions;

    private VanChartPreviewResult vanChartPreviewResult;
}

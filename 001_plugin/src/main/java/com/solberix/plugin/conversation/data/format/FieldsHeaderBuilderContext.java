/*
 * Carries everything a header builder reads in one call: the chart type, the result data whose
 * headers are changed in place, the model id, the subject schema, the dimensions and the chart
 * preview result.
 */
package com.solberix.plugin.conversation.data.format;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.structure.result.preview.table.VanChartPreviewResult;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.type.ChartType;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Map;

@Data
@Builder
@EqualsAndHashCode
@ToString
public class FieldsHeaderBuilderContext {
    private ChartType chartType;
    private ChatResultData chatResultData;
    private String modelId;
    private SubjectSchemaBean subjectSchemaBean;
    /**
     * Keyed by a header cell's dId. It may be null, in which case the table builders skip every
     * header.
     */
    private Map<String, WidgetDimensionBean> dimensions;
    private VanChartPreviewResult vanChartPreviewResult;
}

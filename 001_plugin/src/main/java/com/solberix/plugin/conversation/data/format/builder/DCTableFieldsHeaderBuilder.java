/*
 * Enriches result headers from a subject schema. For each header whose dId maps to a dimension
 * with a field id, the part of that id after the underscore is looked up in the schema. When the
 * field is found, it sets the header's type, name and unit, and a field id built from the model
 * id. Headers are changed in place, and unmatched ones keep their values.
 */
package com.solberix.plugin.conversation.data.format.builder;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.solberix.plugin.conversation.data.format.FieldsHeaderBuilderContext;
import com.solberix.plugin.conversation.data.util.DataProcessUtil;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * DC 表字段头部构建器
 */
@AutoBind
public class DCTableFieldsHeaderBuilder implements FieldsHeaderBuilder {

    @Override
    public void build(FieldsHeaderBuilderContext context) {

        // The result data and its header list must be non-null. Dimensions may be null, which
        // skips every header.
        ChatResultData chatResultData = context.getChatResultData();
        Map<String, WidgetDimensionBean> dimensions = context.getDimensions();
        List<HeaderCell> headers = chatResultData.getHeaders();

        for (HeaderCell headerCell : headers) {
            String did = headerCell.getDId();
            if (dimensions == null || !dimensions.containsKey(did)) {
                continue;
            }
            WidgetDimensionBean dimension = dimensions.get(did);
            if (dimension == null || dimension.getFieldId() == null) {
                continue;
            }
            String dimensionFieldId = dimension.getFieldId();
            // The schema lookup uses only the suffix of the dimension's field id, not the full id.
            String subjectSchemaFieldId = DataProcessUtil.extractSuffixIdAfterUnderscore(dimensionFieldId);
            assembleHeader(headerCell, context.getSubjectSchemaBean(), subjectSchemaFieldId, context.getModelId());
        }
    }

    /**
     * 组装表头字段信息
     */
    private static void assembleHeader(HeaderCell headerCell,
                                       SubjectSchemaBean subjectSchemaBean,
                                       String subjectSchemaFieldId,
                                       String modelId) {
        // subjectSchemaBean must be non-null once any header gets this far. If no field matches,
        // the header is left unchanged.
        Optional<TableFieldDataBean> optionalFieldDataBean = subjectSchemaBean
                .findFieldDataBeanByFieldId(subjectSchemaFieldId);
        optionalFieldDataBean.ifPresent(fieldDataBean -> {
            // A found field with a null type throws NullPointerException here, which ends the
            // whole build.
            headerCell.setFieldType(Objects.requireNonNull(fieldDataBean.getFieldType()).toString());

            // 提取对应字段名称
            String fieldName = DataProcessUtil.extractContinuousPrefix(headerCell.getText(), fieldDataBean.getFieldData().getField().getName());

            // 字段名称提取单位
            String unit = DataProcessUtil.extractUnit(fieldName, headerCell.getText());
            // The unit is computed from the original header text, so it must be taken before
            // setText below replaces that text.
            headerCell.setUnit(unit);

            // 设置字段名称
            headerCell.setText(fieldName);

            // 设置最终字段id
            String finalFieldId = String.format("%s_%s", modelId, DataProcessUtil.toUnicodeCodePoints(headerCell.getText()));
            // The id uses the text just set, so it is modelId, an underscore, then the code points
            // of the extracted name rather than of the original text.
            headerCell.setFieldId(finalFieldId);
        });
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return new ArrayList<>();
    }
}

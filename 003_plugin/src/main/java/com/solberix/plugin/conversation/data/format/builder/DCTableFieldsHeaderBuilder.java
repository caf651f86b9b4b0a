/*
 * Enriches result header cells with field type, unit, display name and a derived field ID by
 * linking each cell's dimension to a subject schema field. build resolves the cell's dId through
 * the context's dimension map and reduces the dimension field ID with DataProcessUtil. It then
 * hands the cell to assembleHeader, which changes the cell in place.
 */
package com.solberix.plugin.conversation.data.format.builder;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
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

/*
 * 需要在这里解析字段类型以及单位|其他额外的信息
 */
@AutoBind
public class DCTableFieldsHeaderBuilder implements FieldsHeaderBuilder {

    @Override
    public void build(FieldsHeaderBuilderContext context) {
        ChatResultData chatResultData = context.getChatResultData();
        Map<String, WidgetDimensionBean> dimensions = context.getDimensions();
        for (HeaderCell headerCell : chatResultData.getHeaders()) {
            String did = headerCell.getDId();
            // A cell is left untouched when the dimension map is null, the dId has no entry, or
            // the dimension has no field ID.
            if (dimensions != null) {
                if (dimensions.containsKey(did)) {
                    WidgetDimensionBean dimension = dimensions.get(did);
                    if (dimension != null && dimension.getFieldId() != null) {
                        // 这个dimension的field_id将与主题模型的字段ID对应
                        String dimensionFieldId = dimension.getFieldId();
                        String subjectSchemaFieldId = DataProcessUtil.extractSuffixIdAfterUnderscore(dimensionFieldId);
                        assembleHeader(headerCell, context.getSubjectSchemaBean(),
                                subjectSchemaFieldId, context.getModelId());
                    }
                }
            }
        }
    }

    private static void assembleHeader(HeaderCell headerCell, SubjectSchemaBean subjectSchemaBean,
                                       String subjectSchemaFieldId, String modelId) {
        // When no schema field matches, the Optional is empty and the cell keeps its original text
        // and IDs.
        Optional<TableFieldDataBean> optionalFieldDataBean = subjectSchemaBean.findFieldDataBeanByFieldId(subjectSchemaFieldId);
        // 找到了相关的字段
        optionalFieldDataBean.ifPresent(fieldDataBean -> {
            // requireNonNull throws NullPointerException if the matched schema field has no type.
            headerCell.setFieldType(Objects.requireNonNull(fieldDataBean.getFieldType()).toString());
            // 取表头文本与主题模型字段名连续匹配的前缀作为字段名，剩余部分解析为单位
            String fieldName = DataProcessUtil.extractContinuousPrefix(headerCell.getText(),
                    fieldDataBean.getFieldData().getField().getName());
            // The unit is extracted from the original header text, so this must run before setText
            // replaces the text with the field name.
            headerCell.setUnit(DataProcessUtil.extractUnit(fieldName, headerCell.getText()));
            headerCell.setText(fieldName);

            // The field ID is built from the new text, which is the field name, so headers naming
            // the same field in one model get the same ID.
            String finalFieldId = String.format("%s_%s", modelId, DataProcessUtil.toUnicodeCodePoints(headerCell.getText()));
            headerCell.setFieldId(finalFieldId);
        });
    }

    /**
     * Returns a new empty list on each call.
     */
    @Override
    public List<ChartType> getSupportedChartTypes() {
        return new ArrayList<>();
    }
}

/*
 * Converts a chart preview into column-oriented chat data. The data model comes from the shared
 * data, or else from the first geom. Its fields are walked in order, and target-name fields and
 * repeated names are skipped. Dimension and measure columns may be reformatted according to a type
 * number in their groupId, and each kept field adds a header cell and its column.
 */
package com.solberix.plugin.conversation.data.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.chart.chart.Shared;
import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.grammar.geom.Geom;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.dashboard.api.chart.style.FieldType;
import com.solberix.dashboard.api.structure.result.preview.table.VanChartPreviewResult;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.solberix.plugin.conversation.service.helper.DataFormatter;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@AutoBind
public class VanChartResultParser implements BIResultParser {

    @Override
    public ChatResultData parse(BIResult result) {
        VanChartPreviewResult vanChartPreviewResult = (VanChartPreviewResult) result;

        Shared shared = vanChartPreviewResult.getShared();
        Geom[] geoms = vanChartPreviewResult.getGeoms();

        VanDataModelProvider dataModel;
        // Shared data wins; the first geom's model is used only when the shared data is null, and
        // other geoms are never read.
        if (shared.getData() == null) {
            dataModel = geoms[0].getDataModel();
        } else {
            dataModel = shared.getData();
        }
        List<Field> fields = dataModel.getFields();


        Set<String> fieldNames = new HashSet<>();

        ChatResultData chatResultData = ChatResultData.builder().build();
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);

            //过滤【目标表名】字段
            if (isTargetNameFieldId(field.getGroupId())) {
                continue;
            }

            //按字段名去重，只保留第一次出现的字段
            if (!fieldNames.add(field.getName())) {
                // Set.add returns false for a name already seen, so the first field with a given
                // name wins.
                continue;
            }

            // i is the field's position in the full list, so the column read by index matches the
            // field even after earlier fields were skipped.
            formatDataIfNecessary(field, dataModel, i);

            HeaderCell headerCell = HeaderCell.builder()
                    .dId(field.getId())
                    .fieldId(extractPrefix(field.getGroupId()))
                    .fieldType(fieldTypeTransform(field.getFieldType().toString()))
                    .text(field.getName())
                    .build();

            chatResultData.getHeaders().add(headerCell);
            chatResultData.getItems().add(dataModel.getColData().get(i));
        }

        // Page size is the length of the first kept column, or 0 when every field was skipped.
        chatResultData.setPageSize(chatResultData.getItems().isEmpty() ? 0 : chatResultData.getItems().get(0).size());

        return chatResultData;
    }

    @Override
    public Class<? extends BIResult> getParsedClassType() {
        return VanChartPreviewResult.class;
    }

    private static void formatDataIfNecessary(Field field, VanDataModelProvider dataModel, int i) {
        if (field.getFieldType() == FieldType.DIMENSION) {
            String groupId = field.getGroupId();
            if (StringUtils.isNotEmpty(groupId)) {
                // A dimension groupId with exactly three underscore-separated parts uses its third
                // part as the type, so x_y_2 gives 2; other shapes skip formatting, and a
                // non-numeric part throws NumberFormatException.
                String[] groupSpilt = groupId.split("_");
                if (groupSpilt.length == 3) {
                    String groupTypeStr = groupSpilt[2];
                    int groupType = Integer.parseInt(groupTypeStr);
                    DataFormatter.formatDateTimeIfNecessary(groupType, dataModel.getColData().get(i));
                }
            }
        } else if (field.getFieldType() == FieldType.MEASURE) {
            String groupId = field.getGroupId();
            if (StringUtils.isNotEmpty(groupId)) {
                String[] groupSpilt = groupId.split("_");
                // Measures need exactly four parts and read the fourth.
                if (groupSpilt.length == 4) {
                    String groupTypeStr = groupSpilt[3];
                    int groupType = Integer.parseInt(groupTypeStr);
                    DataFormatter.formatProportionIfNecessary(groupType, dataModel.getColData().get(i));
                }
            }
        }
    }

    /**
     * 检查字段ID是否为【目标表名】字段
     *
     * @param groupId 字段的groupId
     * @return 若为【目标表名】字段，返回true
     */
    private static boolean isTargetNameFieldId(String groupId) {
        if (groupId != null && groupId.contains("_")) {
            // Everything after the first underscore is tested, so x_target-name-field-id_1
            // matches, while target-name-field-id alone, lacking an underscore, does not.
            String suffix = groupId.substring(groupId.indexOf("_") + 1);
            return suffix.startsWith("target-name-field-id");
        }
        return false;
    }

    /**
     * 将字段类型转换为指定格式
     *
     * @param fieldType 原始字段类型
     * @return 转换后的字段类型
     */
    private static String fieldTypeTransform(String fieldType) {
        // Compares the field type's text, so any value other than DIMENSION or MEASURE yields an
        // empty string.
        if ("DIMENSION".equals(fieldType)) {
            return "Dimension";
        } else if ("MEASURE".equals(fieldType)) {
            return "Metric";
        }
        return "";
    }

    /**
     * Keeps the text before the second underscore: a_b_c gives a_b, while null, a and a_b come
     * back unchanged.
     */
    private static String extractPrefix(String input) {
        if (input == null || !input.contains("_")) {
            return input;
        }

        // 找到第一个下划线的索引
        int firstUnderscore = input.indexOf('_');
        // 找到第二个下划线的索引
        int secondUnderscore = input.indexOf('_', firstUnderscore + 1);

        // 如果找不到第二个下划线，返回整个字符串
        if (secondUnderscore == -1) {
            return input;
        }

        // 返回从开始到第二个下划线之前的部分
        return input.substring(0, secondUnderscore);
    }
}

/*
 * Turns a chart preview result into ChatResultData tables, in which fields become header cells and
 * columns become item lists. getDataModels takes the shared data model if there is one. Otherwise
 * it gathers each geom's model, once per object. cloneDataModel copies fields and columns, so the
 * formatter is handed new column lists rather than the result's own. parse returns the table for
 * the first model only, while parseAll returns one table per model. No overload reads the widget
 * bean, and the forms without a locale default to Locale.CHINA.
 */
package com.solberix.plugin.ai.base.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.chart.chart.Shared;
import com.solberix.dashboard.api.chart.data.DefaultDataModel;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class VanChartResultParser implements BIResultParser {

    @Override
    public ChatResultData parse(BIResult result, @Nullable WidgetBean widgetBean) {
        return parse(result, Locale.CHINA);
    }

    @Override
    public ChatResultData parse(BIResult result, @Nullable WidgetBean widgetBean, Locale language) {
        return parse(result, language);
    }

    public ChatResultData parse(BIResult result){
        return parse(result, Locale.CHINA);
    }
    public ChatResultData parse(BIResult result, Locale language){
        VanDataModelProvider dataModel = getDataModel(result);
        return parseDataModel(dataModel, language);
    }

    @Override
    public List<ChatResultData> parseAll(BIResult result, @Nullable WidgetBean widgetBean,  Locale language){
        return parseAll(result,  language);
    }

    public List<ChatResultData> parseAll(BIResult result, Locale language){
        List<ChatResultData> chatResultDataList = new ArrayList<>();
        for (VanDataModelProvider dataModel : getDataModels(result)) {
            chatResultDataList.add(parseDataModel(dataModel, language));
        }
        return chatResultDataList;
    }

    private static VanDataModelProvider getDataModel(BIResult result) {
        // If no geom carries a data model, the list is empty and get(0) throws
        // IndexOutOfBoundsException.
        return getDataModels(result).get(0);
    }

    private  static List<VanDataModelProvider> getDataModels(BIResult result) {
        // The unchecked cast expects the type that getParsedClassType reports; any other BIResult
        // throws ClassCastException here.
        VanChartPreviewResult vanChartPreviewResult = (VanChartPreviewResult) result;
        Shared shared = vanChartPreviewResult.getShared();
        // Shared data takes precedence, so the geoms' own models are not read at all when it is
        // present.
        if (shared != null && shared.getData() != null) {
            return Collections.singletonList(cloneDataModel(shared.getData()));
        } else {
            List<VanDataModelProvider> dataModels = new ArrayList<>();
            // The identity-based set means a model object shared by several geoms is parsed once,
            // while distinct objects that happen to be equal each count. For example, geoms
            // pointing at A, A and B yield copies of A and B in that order.
            Set<VanDataModelProvider> visitedDataModels = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Geom geom : vanChartPreviewResult.getGeoms()) {
                VanDataModelProvider dataModel = geom.getDataModel();
                if (dataModel != null && visitedDataModels.add(dataModel)) {
                    dataModels.add(cloneDataModel(dataModel));
                }
            }
            return dataModels;
        }
    }

    private static VanDataModelProvider cloneDataModel(VanDataModelProvider dataModel) {
        List<Field> clonedFields = getClonedFields(dataModel);
        List<List<Object>> clonedColData = getClonedColData(dataModel);
        return new DefaultDataModel(clonedFields, clonedColData);
    }

    @NotNull
    private static List<Field> getClonedFields(VanDataModelProvider dataModel) {
        // Null fields are dropped here and their columns are dropped in getClonedColData, keeping
        // the two lists index-aligned. Only name, id, groupId and field type are copied.
        List<Field> clonedFields = new ArrayList<>();
        if (dataModel.getFields() != null) {
            for (Field f : dataModel.getFields()) {
                if (f != null) {
                    Field copy = new Field();
                    copy.setName(f.getName());
                    copy.setId(f.getId());
                    copy.setGroupId(f.getGroupId());
                    copy.setFieldType(f.getFieldType());
                    clonedFields.add(copy);
                }
            }
        }
        return clonedFields;
    }

    @NotNull
    private static List<List<Object>> getClonedColData(VanDataModelProvider dataModel) {
        List<List<Object>> clonedColData = new ArrayList<>();
        if (dataModel.getColData() != null) {
            List<Field> fields = dataModel.getFields();
            // index is the column's position in the original field list. Columns past the end of
            // the field list, or with no field list at all, are kept.
            int index = 0;
            for (List<Object> row : dataModel.getColData()) {
                // A column whose field is null is left out with that field, so columns stay paired
                // with their fields.
                boolean nullField = fields != null && index < fields.size() && fields.get(index) == null;
                index++;
                if (nullField) {
                    continue;
                }
                // Each column is copied into a new list, although its elements are shared.
                clonedColData.add(new ArrayList<>(row));
            }
        }
        return clonedColData;
    }

    /**
     * 解析VanDataModel为ChatResultData
     *
     * @param dataModel 原始数据模型
     * @return 包含表头和数据项的解析结果
     */
    @NotNull
    private static ChatResultData parseDataModel(VanDataModelProvider dataModel, Locale language) {
        List<Field> fields = dataModel.getFields();
        Set<String> fieldNames = new HashSet<>();
        ChatResultData chatResultData = ChatResultData.builder().build();
        // i indexes both fields and colData, which relies on the alignment kept during cloning.
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            // Target-name fields get no header and no column.
            if (isTargetNameFieldId(field.getGroupId())) {
                continue;
            }
            // When names repeat, only the first field with that name is kept. The columns of later
            // duplicates are skipped entirely.
            if (!fieldNames.add(field.getName())) {
                continue;
            }
            // Formatting runs before the column is added, so the column added to items is the one
            // passed to the formatter.
            formatDataIfNecessary(field, dataModel, i, language);
            HeaderCell headerCell = HeaderCell.builder()
                    .dId(field.getId())
                    .fieldId(extractPrefix(field.getGroupId()))
                    .fieldType(fieldTypeTransform(field.getFieldType().toString()))
                    .text(field.getName())
                    .build();
            chatResultData.getHeaders().add(headerCell);
            // Items hold columns, not rows: items.get(k) is the whole column for headers.get(k).
            chatResultData.getItems().add(dataModel.getColData().get(i));
        }
        // pageSize is the row count, taken from the first column's length, or 0 when no column
        // survived.
        chatResultData.setPageSize(chatResultData.getItems().isEmpty() ? 0 : chatResultData.getItems().get(0).size());
        return chatResultData;
    }

    @Override
    public Class<? extends BIResult> getParsedClassType() {
        return VanChartPreviewResult.class;
    }

    /**
     * groupId is split on "_". A dimension with exactly three parts passes its third part as the
     * group type to date-time formatting. A measure with exactly four parts passes its fourth part
     * to proportion formatting. For example, "x_y_3" yields 3 for a dimension. A non-numeric part
     * throws NumberFormatException, and other part counts leave the column untouched.
     */
    private static void formatDataIfNecessary(Field field, VanDataModelProvider dataModel, int i, Locale language) {
        if (field.getFieldType() == FieldType.DIMENSION) {
            String groupId = field.getGroupId();
            if (StringUtils.isNotEmpty(groupId)) {
                String[] groupSpilt = groupId.split("_");
                if (groupSpilt.length == 3) {
                    String groupTypeStr = groupSpilt[2];
                    int groupType = Integer.parseInt(groupTypeStr);
                    DataFormatter.formatDateTimeIfNecessary(groupType, dataModel.getColData().get(i), language);
                }
            }
        } else if (field.getFieldType() == FieldType.MEASURE) {
            String groupId = field.getGroupId();
            if (StringUtils.isNotEmpty(groupId)) {
                String[] groupSpilt = groupId.split("_");
                if (groupSpilt.length == 4) {
                    String groupTypeStr = groupSpilt[3];
                    int groupType = Integer.parseInt(groupTypeStr);
                    DataFormatter.formatProportionIfNecessary(groupType, dataModel.getColData().get(i));
                }
            }
        }
    }

    /**
     * Example: "ab_target-name-field-id_1" gives true, while "target-name-field-id" has no
     * underscore and gives false.
     */
    private static boolean isTargetNameFieldId(String groupId) {
        if (groupId != null && groupId.contains("_")) {
            // 提取第一个下划线后面的子串
            String suffix = groupId.substring(groupId.indexOf("_") + 1);
            // 检查是否以 "target-name-field-id" 开头
            return suffix.startsWith("target-name-field-id");
        }
        return false;
    }

    /**
     * Expects the enum name as a string. Any value other than the two listed maps to an empty
     * label.
     */
    private static String fieldTypeTransform(String fieldType) {
        if ("DIMENSION".equals(fieldType)) {
            return "Dimension";
        } else if ("MEASURE".equals(fieldType)) {
            return "Metric";
        }
        return "";
    }

    // 提取第二个下划线之前的前缀
    private static String extractPrefix(String input) {
        if (input != null && input.contains("_")) {
            int firstUnderscore = input.indexOf('_');
            int secondUnderscore = input.indexOf('_', firstUnderscore + 1);

            // With one underscore, as in "a_b", the input is returned whole. "a_b_c" gives "a_b",
            // and null or input without an underscore is returned unchanged.
            if (secondUnderscore == -1) {
                return input;
            }
            return input.substring(0, secondUnderscore);
        }
        return input;
    }


}

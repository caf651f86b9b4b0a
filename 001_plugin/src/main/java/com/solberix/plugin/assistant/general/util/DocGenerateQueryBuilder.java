/*
 * Builds the text prompt for a document-generation request. It starts with an optional date and
 * requirement header, then adds one block per focused-field widget with its table display name,
 * field name and first value. It then adds one block per table widget, whose data is written as
 * semicolon-separated rows by a converter chosen from the widget type. Each converter records in a
 * TableMetaData the span of its data rows inside the shared StringBuilder, plus its row and column
 * counts. tokenizer then deletes whole data spans, largest first, until the estimated token count
 * fits the budget, shifting the spans of later tables after each deletion.
 */
package com.solberix.plugin.assistant.general.util;

import com.solberix.burger.api.bean.configuration.table.BusinessTableBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.grammar.geom.Geom;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.dashboard.api.service.FineWidgetExecutorService;
import com.solberix.dashboard.api.service.portal.DataPortalConfigService;
import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailHeaderItem;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailPreviewResult;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailValueItem;
import com.solberix.dashboard.api.structure.result.preview.table.CrossTablePreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataSumItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableHeader;
import com.solberix.dashboard.api.structure.result.preview.table.TablePreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.VanChartPreviewResult;
import com.solberix.dashboard.impl.helper.FineDashBoardUtils;
import com.solberix.plugin.assistant.config.AIGeneralLLMConfig;
import com.solberix.plugin.assistant.general.exception.OpenAIBuildQueryException;
import com.solberix.plugin.assistant.general.llm.assistant.DocBuildAssistant;
import com.solberix.plugin.assistant.general.widget.WidgetType;
import com.solberix.plugin.conversation.util.DateTimeUtil;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.StringUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.math.NumberUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import dev.langchain4j.service.SystemMessage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

public class DocGenerateQueryBuilder {
    private static final String CURRENT_DATE = "[当前时间]：";
    private static final String ANALYSIS_REQUIREMENT = "[分析要求]: ";
    private static final String FOCUSED_FIELD = "[重点字段]: ";
    private static final String FIELD_TABLE_NAME = "[底表名称]: ";

    private static final String FOCUSED_FIELD_NAME = "[重点字段名称]: ";
    private static final String FOCUSED_FIELD_VALUE = "[重点字段数据]: ";

    private static final String TABLE = "[图表]: ";
    private static final String TABLE_NAME = "[表名称]: ";
    private static final String TABLE_TYPE = "[表类型]: ";

    private static final String TABLE_DATA = "[表内数据]: ";

    private static final String SPLIT = ";";
    private static final String LINE = "\n";
    private static final double MIN = 1e-3;
    private static final int MAX = 10_000_000;

    /**
     * Public entry point that forwards its arguments unchanged. A null return means the emitter
     * has already been completed with an error, so callers must check for null before sending the
     * query.
     */
    public static String buildDocGenerateQuery(
            HttpServletRequest request,
            SseEmitter emitter,
            String input,
            List<WidgetBean> widgets,
            List<WidgetBean> fields,
            FineWidgetExecutorService executor,
            String userId
    ) throws Exception {

        return buildWidgetQuery(request, emitter, input, fields, widgets, executor, userId);
    }

    private static String buildWidgetQuery(
            HttpServletRequest request,
            SseEmitter emitter,
            String input,
            Collection<WidgetBean> fields,
            Collection<WidgetBean> widgetBeans,
            FineWidgetExecutorService executor,
            String userId
    ) throws Exception {

        StringBuilder queryBuilder = new StringBuilder();
        List<TableMetaData> tableMetaDataList = new ArrayList<>();
        // A null or empty input adds no date line and no requirement line, so the prompt then
        // starts directly with the field blocks.
        if (StringUtils.isNotEmpty(input)) {
            queryBuilder.append(CURRENT_DATE)
                    .append(DateTimeUtil.formatTimestamp(System.currentTimeMillis(), "yyyy年MM月dd日"))
                    .append(LINE);
            queryBuilder.append(ANALYSIS_REQUIREMENT).append(input).append(LINE);
        }
        // Maps a table id to its display name for the span of one call, so each distinct source
        // table is looked up only once, however many field widgets share it.
        Map<String, String> tableNameMap = new HashMap<>();
        for (WidgetBean widgetBean : fields) {
            try {
                queryBuilder.append(FOCUSED_FIELD).append(LINE);
                BIPreviewResult result = FineDashBoardUtils.getWidgetData(widgetBean, request, executor);
                // The cast to TablePreviewResult and get(0) on the table names throw for other
                // result types or an empty source. The catch below turns that into an emitter
                // error.
                buildFieldWidgetData(
                        (TablePreviewResult) result,
                        widgetBean.getTableSource().getTableNames().get(0),
                        queryBuilder,
                        tableNameMap,
                        userId
                );
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[AIGeneral] build ai field query error.", e);
                emitter.completeWithError(new OpenAIBuildQueryException("拼接字段数据失败"));
                // After completeWithError the stream is finished, and null tells the caller not to
                // send anything further.
                return null;
            }
            queryBuilder.append(LINE);
        }
        queryBuilder.append(LINE);
        for (WidgetBean widgetBean : widgetBeans) {
            queryBuilder.append(TABLE).append(LINE);
            // The metadata is registered before conversion. If the type is null or unmatched, its
            // counts and offsets stay 0, so it sorts last and deleting the range 0 to 0 removes
            // nothing.
            TableMetaData tableMetaData = new TableMetaData();
            tableMetaData.tableName = widgetBean.getName();
            tableMetaDataList.add(tableMetaData);

            queryBuilder.append(TABLE_NAME).append(widgetBean.getName()).append(LINE)
                    .append(TABLE_TYPE).append(getWidgetType(widgetBean)).append(LINE)
                    .append(TABLE_DATA).append(LINE);

            try {
                // The page is changed on a clone so the caller's bean is left untouched. A widget
                // that is not a TableWidgetBean fails this cast and aborts the whole build through
                // the catch.
                WidgetBean clone = widgetBean.clone();
                ((TableWidgetBean) clone).setPage(-1);
                BIPreviewResult result = FineDashBoardUtils.getWidgetData(clone, request, executor);
                // When fromType returns null, the name, type and data labels are already written
                // but no rows follow.
                WidgetType widgetType = WidgetType.fromType(widgetBean.getType());
                if (widgetType != null) {
                    switch (widgetType) {
                        case GROUP:
                            transferGroupWidgetDataToCsv((TablePreviewResult) result, queryBuilder, tableMetaData);
                            break;
                        case CROSS:
                            transferCrossWidgetDataToCsv((CrossTablePreviewResult) result, queryBuilder, tableMetaData);
                            break;
                        case DETAIL:
                            transferDetailWidgetDataToCsv((DetailPreviewResult) result, queryBuilder, tableMetaData);
                            break;
                        case CHART:
                            transferVanchartWidgetDataToCsv((VanChartPreviewResult) result, queryBuilder, tableMetaData);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[AIGeneral] build widget data error.", e);
                emitter.completeWithError(new OpenAIBuildQueryException("拼接组件数据失败"));
                return null;
            }
            queryBuilder.append(LINE);
        }

        // This marker is appended after every recorded span, so trimming in tokenizer never
        // deletes it.
        queryBuilder.append("/no_think");

        return tokenizer(queryBuilder, tableMetaDataList);
    }

    private static void buildFieldWidgetData(
            TablePreviewResult result,
            String tableName,
            StringBuilder stringBuilder,
            Map<String, String> tableNameMap,
            String userId
    ) {
        // Resolves the display name through DataPortalConfigService for the given user. If no bean
        // comes back, the raw table id is used as the name.
        if (!tableNameMap.containsKey(tableName)) {
            List<BusinessTableBean> tableBeans = StableManager.getContext().getServiceBean(DataPortalConfigService.class)
                    .getTableById(Collections.singletonList(tableName), userId);
            if (CollectionUtils.isNotEmpty(tableBeans)) {
                tableNameMap.put(tableName, tableBeans.get(0).getTransferName());
            } else {
                tableNameMap.put(tableName, tableName);
            }
        }
        stringBuilder.append(FIELD_TABLE_NAME).append(tableNameMap.get(tableName)).append(LINE);

        List<TableHeader> headers = result.getHeader();
        // Only the first header and the first value of the first item are used. Empty lists throw,
        // and buildWidgetQuery catches this and reports it through the emitter.
        stringBuilder.append(FOCUSED_FIELD_NAME).append(headers.get(0).getText()).append(LINE);
        List<TableDataItem> items = result.getItems();
        stringBuilder.append(FOCUSED_FIELD_VALUE).append(items.get(0).getValues().get(0).getText()).append(LINE);
    }

    /**
     * 处理分组表
     */
    private static void transferGroupWidgetDataToCsv(
            TablePreviewResult previewResult,
            StringBuilder stringBuilder,
            TableMetaData tableMetaData
    ) {
        // AtomicInteger serves as a mutable counter passed down through the recursion in
        // processChildren.
        AtomicInteger rowCount = new AtomicInteger(0);
        List<String> headers = new ArrayList<>();

        for (TableHeader tableHeader : previewResult.getHeader()) {
            headers.add(tableHeader.getText());
        }
        stringBuilder.append(String.join(SPLIT, headers));
        stringBuilder.append(LINE);
        // The span starts after the header line, so trimming in tokenizer removes only the data
        // rows and leaves the table's labels and column names in the prompt.
        tableMetaData.startPosition = stringBuilder.length();
        tableMetaData.columnCount = headers.size();

        // The top-level items' own text is never written. Only their children are walked, so a top
        // item without children adds no rows.
        for (TableDataItem itemElement : previewResult.getItems()) {
            List<TableDataItem> children = itemElement.getChildren();

            if (children != null) {
                processChildren(children, new ArrayList<>(), stringBuilder, rowCount);
            }
        }
        tableMetaData.endPosition = stringBuilder.length();
        tableMetaData.rowCount = rowCount.get();
    }

    /**
     * Walks the group tree depth-first and writes one row per leaf, made of the ancestor texts
     * followed by the leaf's value texts. For example, East > Shop1 with values 10 and 20 gives
     * "East;Shop1;10;20". A node with neither children nor values writes nothing.
     */
    private static void processChildren(
            List<TableDataItem> children,
            List<String> currentValues,
            StringBuilder stringBuilder,
            AtomicInteger rowCount
    ) {
        for (TableDataItem childElement : children) {
            String currentValue = childElement.getFormatText();

            // Each child gets its own copy of the path, so the values of one sibling never leak
            // into the next sibling's row.
            List<String> newValues = new ArrayList<>(currentValues);
            newValues.add(currentValue);

            List<TableDataItem> nextChildren = childElement.getChildren();
            List<TableDataSumItem> values = childElement.getValues();

            if (nextChildren != null) {
                processChildren(nextChildren, newValues, stringBuilder, rowCount);
            } else if (values != null) {
                StringBuilder row = new StringBuilder();
                for (String value : newValues) {
                    row.append(value).append(SPLIT);
                }
                for (TableDataSumItem valueElement : values) {
                    row.append(valueElement.getFormatText()).append(SPLIT);
                }
                // Drops the trailing separator left by the loops above.
                if (row.length() > 0) {
                    row.deleteCharAt(row.length() - 1);
                }
                row.append(LINE);
                rowCount.incrementAndGet();
                stringBuilder.append(row);
            }
        }
    }

    /**
     * 处理交叉表
     */
    private static void transferCrossWidgetDataToCsv(CrossTablePreviewResult previewResult, StringBuilder stringBuilder, TableMetaData tableMetaData) {
        // Column names come from the top header tree and rows from the left tree. Each row carries
        // its left-side labels followed by the leaf values, in the order the result lists them.
        List<String> headers = extractHeaders(previewResult.getTop());
        List<List<String>> data = extractData(previewResult.getLeft());
        stringBuilder.append(String.join(SPLIT, headers)).append(LINE);
        // As with the group table, only the rows after the header line fall inside the span that
        // can be trimmed.
        tableMetaData.startPosition = stringBuilder.length();
        tableMetaData.columnCount = headers.size();
        for (List<String> row : data) {
            stringBuilder.append(String.join(SPLIT, row)).append(LINE);
        }
        tableMetaData.rowCount = data.size();
        tableMetaData.endPosition = stringBuilder.length();
    }

    /**
     * Starts with the plain header texts, then adds one column name per leaf of the top item tree.
     * For example, parent East with child Sales adds "East - Sales".
     */
    private static List<String> extractHeaders(TablePreviewResult top) {
        List<String> headers = new ArrayList<>();
        List<TableHeader> headerArray = top.getHeader();
        for (TableHeader headerElement : headerArray) {
            headers.add(headerElement.getText());
        }

        List<TableDataItem> itemsArray = top.getItems();
        for (TableDataItem itemElement : itemsArray) {
            List<TableDataItem> childrenArray = itemElement.getChildren();
            if (childrenArray != null) {
                extractHeadersRecursive(childrenArray, "", headers);
            }
        }

        return headers;
    }

    private static void extractHeadersRecursive(List<TableDataItem> childrenArray, String prefix, List<String> headers) {
        for (TableDataItem childElement : childrenArray) {
            String text = childElement.getText();
            // The first level carries no prefix, so names are joined with " - " only from the
            // second level down.
            String newPrefix = prefix.isEmpty() ? text : prefix + " - " + text;
            List<TableDataItem> nextChildrenArray = childElement.getChildren();
            if (nextChildrenArray != null) {
                extractHeadersRecursive(nextChildrenArray, newPrefix, headers);
            } else {
                headers.add(newPrefix);
            }
        }
    }

    /**
     * Top-level left items only act as containers: their own text is skipped and only their
     * children become row labels.
     */
    private static List<List<String>> extractData(TablePreviewResult left) {
        List<List<String>> data = new ArrayList<>();
        List<TableDataItem> leftItemsArray = left.getItems();

        for (TableDataItem leftItemElement : leftItemsArray) {
            List<TableDataItem> leftChildrenArray = leftItemElement.getChildren();
            if (leftChildrenArray != null) {
                extractDataRecursive(leftChildrenArray, new ArrayList<>(), data);
            }
        }
        return data;
    }

    /**
     * Unlike processChildren, a leaf with null values still becomes a row that holds only its
     * labels.
     */
    private static void extractDataRecursive(List<TableDataItem> childrenArray, List<String> currentRow, List<List<String>> data) {
        for (TableDataItem childElement : childrenArray) {
            String text = childElement.getText();
            List<String> newRow = new ArrayList<>(currentRow);
            newRow.add(text);
            List<TableDataItem> nextChildrenArray = childElement.getChildren();
            if (nextChildrenArray != null) {
                extractDataRecursive(nextChildrenArray, newRow, data);
            } else {
                List<TableDataSumItem> valuesArray = childElement.getValues();
                if (valuesArray != null) {
                    for (TableDataSumItem valueElement : valuesArray) {
                        newRow.add(valueElement.getFormatText());
                    }
                }
                data.add(newRow);
            }
        }
    }

    /**
     * 处理明细表
     */
    private static void transferDetailWidgetDataToCsv(DetailPreviewResult previewResult, StringBuilder stringBuilder, TableMetaData tableMetaData) {
        // Each inner item list becomes one row, written in order, and the row count is simply the
        // number of item lists.
        List<String> headers = new ArrayList<>();
        for (DetailHeaderItem headerElement : previewResult.getHeader()) {
            headers.add(headerElement.getText());
        }
        stringBuilder.append(String.join(SPLIT, headers)).append(LINE);
        tableMetaData.startPosition = stringBuilder.length();
        tableMetaData.columnCount = headers.size();

        for (List<DetailValueItem> itemElement : previewResult.getItems()) {
            StringBuilder row = new StringBuilder();

            for (DetailValueItem cellElement : itemElement) {
                if (cellElement.getValue() != null && NumberUtils.isCreatable(cellElement.getValue().toString())) {
                    row.append(cellElement.getFormatText()).append(SPLIT);
                } else {
                    row.append(cellElement.getFormatText()).append(SPLIT);
                }
            }

            // Removes the trailing separator, and an empty item list yields an empty line.
            if (row.length() > 0) {
                row.deleteCharAt(row.length() - 1);
            }
            row.append(LINE);

            stringBuilder.append(row);
        }
        tableMetaData.rowCount = previewResult.getItems().size();
        tableMetaData.endPosition = stringBuilder.length();
    }

    /**
     * 处理图表
     */
    private static void transferVanchartWidgetDataToCsv(VanChartPreviewResult vanChartPreviewResult, StringBuilder stringBuilder, TableMetaData tableMetaData) {
        // With exactly one geom, that geom's formatted data and model are used. With none or
        // several, the shared model is used and the formatted maps of all geoms are merged, so a
        // later geom overwrites an earlier one on the same key. A null geoms array leaves the map
        // empty.
        Geom[] geoms = vanChartPreviewResult.getGeoms();
        Map<String, Object[]> formatedData = new HashMap<>();
        VanDataModelProvider dataModel;

        if (geoms != null && geoms.length == 1) {
            // 仅包含 geoms[0] 的数据
            formatedData = geoms[0].getFormattedData();
            dataModel = geoms[0].getDataModel();
        } else {
            // 包含所有相关数据，及 shared 下的 data
            dataModel = vanChartPreviewResult.getShared().getData();
            if (geoms != null) {
                for (Geom geom : geoms) {
                    formatedData.putAll(geom.getFormattedData());
                }
            }
        }

        // fieldIds is filled in step with the headers, so column j of the data model maps to
        // fieldIds.get(j) when the formatted value is looked up.
        List<String> fieldIds = new ArrayList<>();
        List<String> customHeaders = extractCustomHeaders(dataModel, fieldIds);
        List<List<String>> customData = extractCustomData(dataModel, fieldIds, formatedData);

        stringBuilder.append(String.join(SPLIT, customHeaders)).append(LINE);
        tableMetaData.startPosition = stringBuilder.length();
        tableMetaData.columnCount = customHeaders.size();
        for (List<String> row : customData) {
            stringBuilder.append(String.join(SPLIT, row)).append(LINE);
        }
        tableMetaData.rowCount = customData.size();
        tableMetaData.endPosition = stringBuilder.length();
    }

    private static List<String> extractCustomHeaders(VanDataModelProvider dataModel, List<String> fieldIds) {
        List<String> headers = new ArrayList<>();
        List<Field> fields = dataModel.getFields();
        for (Field fieldElement : fields) {
            headers.add(fieldElement.getName());
            fieldIds.add(fieldElement.getGroupId());
        }
        return headers;
    }

    /**
     * For each row i and column j, the formatted array under the column's group id is used when
     * present, otherwise the raw column value. Missing values stay null, which String.join later
     * writes as the text "null". This assumes colData has as many columns as fields, and each
     * array or list has at least rowCount entries.
     */
    private static List<List<String>> extractCustomData(VanDataModelProvider dataModel, List<String> fieldIds, Map<String, Object[]> formatedData) {
        List<List<String>> data = new ArrayList<>();
        List<List<Object>> colData = dataModel.getColData();
        int rowCount = dataModel.getRowCount();

        for (int i = 0; i < rowCount; i++) {
            List<String> row = new ArrayList<>();
            for (int j = 0; j < colData.size(); j++) {
                String fieldId = fieldIds.get(j);
                if (formatedData.containsKey(fieldId)) {
                    if (formatedData.get(fieldId)[i] != null) {
                        row.add(formatedData.get(fieldId)[i].toString());
                    } else {
                        row.add(null);
                    }
                } else {
                    List<Object> colValues = colData.get(j);
                    if (colValues.get(i) != null) {
                        row.add(colValues.get(i).toString());
                    } else {
                        row.add(null);
                    }
                }
            }
            data.add(row);
        }
        return data;
    }

    private static String getWidgetType(WidgetBean widgetBean) {
        return WidgetType.getNameFromWidgetBean(widgetBean);
    }

    /**
     * Orders tables by cell count (rows times columns), largest first, so the biggest tables are
     * the first ones removed.
     */
    private static String tokenizer(StringBuilder input, List<TableMetaData> tableMetaDataList) {
        tableMetaDataList.sort((tableMetaData1, another) ->
                another.columnCount * another.rowCount - tableMetaData1.columnCount * tableMetaData1.rowCount);

        int index = 0;
        int max = AIGeneralLLMConfig.getInstance().getMaxContextSize();
        FineLoggerFactory.getLogger().debug("[AIGeneral] ai max context size is " + max);
        // The budget is 60% of the context, minus the reserved output and the system prompt. For
        // example, a context of 32000 with maxTokens 4000 gives retain min(16000, 4000) = 4000. A
        // prompt of 1500 tokens then gives 19200 - 4000 - 1500 = 13700 input tokens.
        int retain = Math.min(max / 2, AIGeneralLLMConfig.getInstance().getMaxTokens());
        int prompt = 0;
        try {
            // The system prompt is read by reflection from the SystemMessage annotation on
            // getDocStream. The bracketed text from Arrays.toString is counted as an estimate. If
            // the method is missing, the prompt cost stays 0.
            Method method = DocBuildAssistant.class.getMethod("getDocStream", String.class);
            String systemPrompt = Arrays.toString(method.getAnnotation(SystemMessage.class).value());
            prompt = TokenizerUtil.calculateTokens(systemPrompt);
            FineLoggerFactory.getLogger().debug("[AIGeneral] prompt token count is " + prompt);
        } catch (NoSuchMethodException exception) {
            FineLoggerFactory.getLogger().error("[AIGeneral] calculate prompt's token failed.", exception);
        }
        int maxInputTokens = (int) (max * 0.6) - retain - prompt;

        // The token count is recomputed after every deletion. The loop stops once the text fits or
        // every table has been tried, so the result can still exceed the budget.
        while (index < tableMetaDataList.size() && TokenizerUtil.calculateTokens(input.toString()) > maxInputTokens) {
            TableMetaData tableMetaData = tableMetaDataList.get(index++);
            input.delete(tableMetaData.startPosition, tableMetaData.endPosition);
            // Later spans must be shifted before the next deletion, or their offsets would point
            // at the wrong characters.
            updateTableMetaDataList(tableMetaData, tableMetaDataList);
        }

        return input.toString();
    }

    /**
     * Moves every span that begins at or after the deleted range back by its length. For example,
     * deleting 100 to 300 moves a table at 400 to 500 to 200 to 300, while spans before 100 stay
     * put.
     */
    private static void updateTableMetaDataList(TableMetaData tableMetaData, List<TableMetaData> tableMetaDataList) {
        for (TableMetaData metaData : tableMetaDataList) {
            if (metaData.startPosition >= tableMetaData.endPosition) {
                metaData.startPosition -= tableMetaData.endPosition - tableMetaData.startPosition;
                metaData.endPosition -= tableMetaData.endPosition - tableMetaData.startPosition;
            }
        }
    }

    /**
     * Holds offsets into the query builder. startPosition is inclusive and endPosition exclusive,
     * matching StringBuilder.delete, and both cover only data rows.
     */
    private static class TableMetaData {
        private String tableName;
        private int rowCount;
        private int columnCount;
        private int startPosition;
        private int endPosition;
    }
}

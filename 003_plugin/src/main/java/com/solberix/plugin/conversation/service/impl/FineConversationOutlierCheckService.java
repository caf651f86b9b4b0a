/*
 * Detects anomalies in one time-series metric from a chart preview and turns each anomaly into a
 * localized follow-up question. checkOutliersAndGenerateRecommendQuestions first checks the
 * intention status, chart type, intention shape and model schema, then pulls a date column and a
 * metric column from the chart's first geometry into field beans. checkOutliers sends those beans
 * to the connector, which answers with row indexes; each index is mapped back to the date and
 * metric values at the same position. generateRecommendQuestions fills i18n templates with the
 * anomaly kind, a dimension-filter clause, a time phrase and the metric name. The connector,
 * fetched once per instance, is the only shared state.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.chart.chart.VanChart;
import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.dashboard.impl.service.export.check.helper.DimensionAndTargetHelper;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.copilot.AnomalySerialDataBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.outlier.OutlierCheckResult;
import com.solberix.plugin.conversation.bean.outlier.OutlierFieldDataBean;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.AbnormalDataDTO;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.i18n.utils.I18nTemplateUtil;
import com.solberix.plugin.conversation.service.ConversationOutlierCheckService;
import com.solberix.plugin.conversation.service.helper.DataFormatter;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.ChartType;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * @description 异常数据检测服务
 **/
@AutoBind
public class FineConversationOutlierCheckService implements ConversationOutlierCheckService {

    /**
     * Fetched from the conversation context when the instance is built. It does the detection
     * itself; this class only prepares its input and interprets the index-based series it returns.
     */
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);

    /**
     * Any field whose type string is not "Metric" counts as the dimension, and at most one is
     * allowed because every anomaly is located by a single dimension value. For each returned
     * series the output order is point outliers first, then abnormal intervals, then steep
     * intervals.
     */
    @Override
    public List<AbnormalDataDTO> checkOutliers(List<OutlierFieldDataBean> fieldDataList) {
        List<OutlierFieldDataBean> dimensionFieldList = fieldDataList
                .stream()
                .filter(f -> !StringUtils.equals(f.getFieldType(), "Metric"))
                .collect(Collectors.toList());
        // Zero dimension fields is accepted. Dimension name and values then stay null in every
        // Outlier built below.
        if (dimensionFieldList.size() > 1) {
            throw new RuntimeException("dimension size > 1 when check outliers");
        }
        OutlierFieldDataBean dimensionField = dimensionFieldList.size() == 1 ? dimensionFieldList.get(0) : null;
        // Each returned series names one metric field and holds indexes into that field's data
        // list, not the values themselves.
        List<AnomalySerialDataBean> anomalyResultBean = copilotConnector.checkOutliers(fieldDataList);
        List<AbnormalDataDTO> AbnormalDataDTOs = new ArrayList<>();
        String dimensionName = dimensionField != null ? dimensionField.getFieldName() : null;
        for (AnomalySerialDataBean anomalySerialData : anomalyResultBean) {
            // Links the series back to its input bean by field name. With duplicate names the
            // earliest bean wins, and an unknown name throws.
            OutlierFieldDataBean metricField = fieldDataList.stream()
                    .filter(f -> StringUtils.equals(f.getFieldName(), anomalySerialData.getFieldName()))
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("field not found when check outliers"));

            // Each index reads both the metric list and the dimension list, so the two must be
            // aligned row by row; an index past either list's end throws
            // IndexOutOfBoundsException. For example, index 3 with dates [Jan, Feb, Mar, Apr] and
            // values [10, 12, 11, 40] yields the point (Apr, 40).
            List<Integer> outliers = anomalySerialData.getOutliers();
            // 构建点异常数据
            for (Integer outlierIndex : outliers) {
                AbnormalDataDTO abnormalData = new AbnormalDataDTO();
                // A point is stored as a zero-length interval: start and end point to the same
                // Outlier instance.
                abnormalData.setOutlierType(AbnormalDataDTO.OutlierType.POINT);
                Object metricValue = metricField.getData().get(outlierIndex);
                Object dimensionValue = dimensionField != null ? dimensionField.getData().get(outlierIndex) : null;

                AbnormalDataDTO.Outlier outlier = new AbnormalDataDTO.Outlier(outlierIndex, metricField.getFieldName(), dimensionName, dimensionValue, metricValue);
                abnormalData.setStart(outlier);
                abnormalData.setEnd(outlier);
                AbnormalDataDTOs.add(abnormalData);
            }

            // 构建段异常数据（突增和突降）
            List<AnomalySerialDataBean.IntervalBean> abnormalIntervals = anomalySerialData.getAbnormalIntervals();
            for (AnomalySerialDataBean.IntervalBean abnormalInterval : abnormalIntervals) {
                AbnormalDataDTO abnormalData = new AbnormalDataDTO();
                // The interval's rise flag alone chooses between the rising and the falling kind.
                abnormalData.setOutlierType(abnormalInterval.isRise() ? AbnormalDataDTO.OutlierType.RISING_INTERVAL : AbnormalDataDTO.OutlierType.FAILING_INTERVAL);

                int startOutlierIndex = abnormalInterval.getStartIndex();
                int endOutlierIndex = abnormalInterval.getEndIndex();

                // Only the two endpoints are resolved. An interval from 2 to 4 records the values
                // at rows 2 and 4, and row 3 appears nowhere in the DTO.
                AbnormalDataDTO.Outlier startOutlier = getOutlier(startOutlierIndex, dimensionField, metricField, dimensionName);
                AbnormalDataDTO.Outlier endOutlier = getOutlier(endOutlierIndex, dimensionField, metricField, dimensionName);

                abnormalData.setStart(startOutlier);
                abnormalData.setEnd(endOutlier);
                AbnormalDataDTOs.add(abnormalData);
            }

            // 构建段异常数据（陡升或陡降）
            List<AnomalySerialDataBean.IntervalBean> steeplyChangingIntervals = anomalySerialData.getSteeplyChangingIntervals();
            for (AnomalySerialDataBean.IntervalBean steeplyChangingInterval : steeplyChangingIntervals) {
                AbnormalDataDTO abnormalData = new AbnormalDataDTO();
                // Built the same way as the abnormal intervals above; only the pair of kinds
                // differs.
                abnormalData.setOutlierType(steeplyChangingInterval.isRise() ? AbnormalDataDTO.OutlierType.STEEPLY_RISING_INTERVAL : AbnormalDataDTO.OutlierType.STEEPLY_FAILING_INTERVAL);

                int startOutlierIndex = steeplyChangingInterval.getStartIndex();
                int endOutlierIndex = steeplyChangingInterval.getEndIndex();

                AbnormalDataDTO.Outlier startOutlier = getOutlier(startOutlierIndex, dimensionField, metricField, dimensionName);
                AbnormalDataDTO.Outlier endOutlier = getOutlier(endOutlierIndex, dimensionField, metricField, dimensionName);

                abnormalData.setStart(startOutlier);
                abnormalData.setEnd(endOutlier);
                AbnormalDataDTOs.add(abnormalData);
            }
        }
        // Empty when the connector returns no series or when every series has no points and no
        // intervals.
        return AbnormalDataDTOs;
    }


    /**
     * Runs in a fixed order: gate, extract columns, detect, then build questions from the
     * detection result. When the gate fails or no columns are extracted, the result is returned
     * with neither abnormal data nor questions set.
     */
    @Override
    public OutlierCheckResult checkOutliersAndGenerateRecommendQuestions(
            Intention intention, IntentionStatus status, ChartType chartType, String modelId,
            BIResult biPreviewResult, WidgetBean widgetBean, ConversationSubjectSessionInfo subjectSessionInfo, UserAuthority userAuthority) {
        OutlierCheckResult outlierCheckResult = new OutlierCheckResult();
        if (!this.isOutlierCheckAvailable(intention, status, chartType, subjectSessionInfo, modelId)) {
            return outlierCheckResult;
        }
        List<OutlierFieldDataBean> outlierFieldDataBeans = this.generateOutlierFieldDataBean(intention, biPreviewResult, widgetBean, subjectSessionInfo.getSchemaBean());
        // Extraction gives an empty list when the preview is not a VanChart or its first geometry
        // has no data model. Detection and question building are then skipped.
        if (!outlierFieldDataBeans.isEmpty()) {
            List<AbnormalDataDTO> abnormalData = this.checkOutliers(outlierFieldDataBeans);
            List<String> recommendQuestions = this.generateRecommendQuestions(outlierFieldDataBeans, abnormalData, intention, subjectSessionInfo, userAuthority);
            outlierCheckResult.setAbnormalData(abnormalData);
            outlierCheckResult.setRecommendQuestions(recommendQuestions);
        }
        return outlierCheckResult;
    }

    /**
     * Accepts only one summed metric over one time axis: exactly one time unit, no grouping
     * dimensions, and exactly one calculation with no calc type, SUM aggregation, no count and no
     * expression. The two column builders read index 0 of the time-unit and calculation lists, and
     * they depend on this shape.
     */
    private boolean isOutlierCheckIntentionAvailable(Intention intention) {
        List<DimensionModel> dimensionList = intention.getDimension_list();
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        List<Calculation> calculationList = intention.getCalculation_list();

        boolean timeUnitListAvailable = timeUnitList.size() == 1;
        boolean dimensionListAvailable = dimensionList.isEmpty();
        // The size check comes before calculationList.get(0) in the && chain, so the get never
        // runs on an empty list.
        boolean calculationListAvailable = !IntentionUtils.isCountPresent(intention)
                && !IntentionUtils.existExpression(intention) && calculationList.size() == 1
                && calculationList.get(0).getCalc_type() == null && StringUtils.equals(calculationList.get(0).getMetric().getAgg_func(), "SUM");
        return timeUnitListAvailable && dimensionListAvailable && calculationListAvailable;
    }

    /**
     * Returns false at once for a null intention. Otherwise it combines status, chart type,
     * intention shape and the number of Dimension-type fields in the chosen model.
     */
    private boolean isOutlierCheckAvailable(Intention intention, IntentionStatus status, ChartType chartType,
                                            ConversationSubjectSessionInfo subjectSessionInfo, String modelId) {
        if (intention == null) {
            return false;
        }
        SubjectSchemaBean subjectSchemaBean = subjectSessionInfo.getSchemaBean();
        // Counts Dimension fields across every table of each model whose id equals modelId. Models
        // sharing that id are summed, and with no matching model the count is 0, which fails the
        // check.
        long dimensionListSize = subjectSchemaBean.getModels().stream()
                .filter(model -> StringUtils.equals(model.getModelId(), modelId))
                .flatMap(model -> model.getTables().stream())
                .flatMap(table -> table.getFields().stream())
                .filter(field -> Objects.equals(field.getFieldType(), FieldType.Dimension))
                .count();
        // 只在严格匹配且图表类型不为表格时检测异常值，且模型中的维度字段至少2个
        return (status == IntentionStatus.INTENT_PASS || status == IntentionStatus.DSL_TO_INTENT)
                && chartType != ChartType.GROUP_TABLE
                && chartType != ChartType.DETAIL_TABLE
                && isOutlierCheckIntentionAvailable(intention)
                && dimensionListSize >= 2;
    }

    /**
     * When the preview is a VanChart, the widget bean must be a TableWidgetBean or the cast throws
     * ClassCastException. It yields either nothing or two entries: the date column first, then the
     * metric column.
     */
    private List<OutlierFieldDataBean> generateOutlierFieldDataBean(Intention intention, BIResult biPreviewResult, WidgetBean widgetBean, SubjectSchemaBean subjectSchemaBean) {
        if (intention == null) {
            return Collections.emptyList();
        }
        List<OutlierFieldDataBean> outlierFieldDataBeans = new ArrayList<>();
        if (biPreviewResult instanceof VanChart) {
            VanChart previewResult = (VanChart) biPreviewResult;
            TableWidgetBean tableWidgetBean = (TableWidgetBean) widgetBean;
            // Only the first geometry's data model is read, so the geometry array must not be
            // empty.
            VanDataModelProvider vanDataModelProvider = previewResult.getGeoms()[0].getDataModel();
            if (vanDataModelProvider != null) {
                outlierFieldDataBeans.add(this.buildDateOutlierFieldDataBean(vanDataModelProvider, tableWidgetBean, intention, subjectSchemaBean));
                outlierFieldDataBeans.add(this.buildMetricOutlierFieldDataBean(vanDataModelProvider, tableWidgetBean, intention, subjectSchemaBean));
            }
        }
        return outlierFieldDataBeans;
    }

    /**
     * Produces one question per abnormal item, in the same order. A Date-typed bean must be
     * present, because the unconditional get() below throws NoSuchElementException otherwise.
     */
    private List<String> generateRecommendQuestions(List<OutlierFieldDataBean> outlierFieldDataBeans, List<AbnormalDataDTO> AbnormalDataDTOs,
                                                    Intention intention, ConversationSubjectSessionInfo subjectSessionInfo, UserAuthority userAuthority) {
        // When the metric is excluded by isRecommendQuestionAvailable, no questions are built even
        // though anomalies were found.
        if (!this.isRecommendQuestionAvailable(subjectSessionInfo, outlierFieldDataBeans)) {
            return Collections.emptyList();
        }
        // The text language follows the user's setting, looked up by user id, not the request.
        Locale language = ConversationI18nUtils.getLanguage(userAuthority.getUserId());
        OutlierFieldDataBean dateOutlierFieldDataBean = outlierFieldDataBeans.stream().filter(v -> StringUtils.equals(v.getFieldType(), FieldType.Date.toString())).findFirst().get();

        SubjectSchemaBean subjectSchemaBean = subjectSessionInfo.getSchemaBean();
        List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
        // Built once and reused in every question, because the filters belong to the intention and
        // not to a single anomaly.
        String dimensionFilterDescription = buildDimensionFilterDescription(dimensionFilterList, subjectSchemaBean, language);
        List<String> recommendQuestions = new ArrayList<>();
        for (AbnormalDataDTO abnormalDataDTO : AbnormalDataDTOs) {
            StringBuilder recommendQuestion = new StringBuilder();
            StringBuilder timeDescription = new StringBuilder();
            // The date column's group type drives both the date formatting and the choice of
            // preposition.
            int groupType = dateOutlierFieldDataBean.getGroupType();
            if (abnormalDataDTO.getOutlierType() == AbnormalDataDTO.OutlierType.POINT) {
                List<Object> timeStampList = new ArrayList<>();
                timeStampList.add(abnormalDataDTO.getStart().getDimensionValue());
                // The formatter receives the list and its first element is read back and cast to
                // String, so a value left unformatted as a non-string would fail that cast.
                DataFormatter.formatDateTimeIfNecessary(dateOutlierFieldDataBean.getGroupType(), timeStampList, language);
                // Group type 5 selects the "On" preposition text; every other group type selects
                // "In".
                String prep = groupType == 5 ?
                        ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Common_On")
                        : ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Common_In");
                timeDescription.append(I18nTemplateUtil.render(
                        ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Time_With_Prep"),
                        (String) timeStampList.get(0),
                        prep
                ));
            } else {
                // Start and end are formatted together, placed into the "Between" template, and
                // that phrase is then passed to the same time-with-preposition template using the
                // "From" preposition.
                List<Object> timeStampList = new ArrayList<>();
                timeStampList.add(abnormalDataDTO.getStart().getDimensionValue());
                timeStampList.add(abnormalDataDTO.getEnd().getDimensionValue());
                DataFormatter.formatDateTimeIfNecessary(dateOutlierFieldDataBean.getGroupType(), timeStampList, language);
                timeDescription.append(I18nTemplateUtil.render(
                        ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Time_With_Prep"),
                        I18nTemplateUtil.render(
                                ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Time_Between"),
                                (String) timeStampList.get(0),
                                (String) timeStampList.get(1)
                        ),
                        ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Common_From")
                ));
            }
            // The template takes three arguments: the wording for the anomaly kind, the filter
            // clause directly followed by the time phrase (plain concatenation, no separator), and
            // the metric name from the start outlier.
            recommendQuestion.append(I18nTemplateUtil.render(
                    ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Common_Why_Wrong"),
                    this.getWrongTextByType(abnormalDataDTO.getOutlierType(), language),
                    dimensionFilterDescription + timeDescription,
                    abnormalDataDTO.getStart().getMetricName()
            ));
            recommendQuestions.add(recommendQuestion.toString());
        }
        return recommendQuestions;
    }

    /**
     * Each filter becomes a clause: the field's display name, a spaced operator token, the values
     * joined by the concat text, then a space text and the "De" text. No filters gives an empty
     * string. A filter field missing from the schema throws.
     */
    private String buildDimensionFilterDescription(List<DimensionFilter> dimensionFilterList, SubjectSchemaBean subjectSchemaBean, Locale language) {
        if (dimensionFilterList.isEmpty()) {
            return "";
        }
        StringBuilder dimensionFilterDescription = new StringBuilder();
        for (DimensionFilter dimensionFilter : dimensionFilterList) {
            // The field is looked up by the filter dimension's default table and table field, the
            // same way the column builders resolve their display names.
            TableFieldDataBean tableFieldDataBean = subjectSchemaBean
                    .findFieldDataBeanByTableNameAndFieldName(dimensionFilter.getDimension().getDefault_table(), dimensionFilter.getDimension().getTable_field())
                    .orElseThrow(() -> new RuntimeException("Table field not found in subject schema, fieldName: " + dimensionFilter.getDimension().getTable_field()));

            String transferName = tableFieldDataBean.getFieldData().getField().getTransferName();
            List<String> values = dimensionFilter.getValues();
            dimensionFilterDescription
                    .append(transferName)
                    .append(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_En_Space"))
                    .append(this.getDimensionFilterOperatorToken(dimensionFilter, language))
                    .append(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_En_Space"));

            // Every value, including the last, is followed by the concat text; the trailing one is
            // removed just below.
            for (String value : values) {
                dimensionFilterDescription.append(value).append(
                        ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Common_Concat")
                );
            }
            // Removes exactly one character from the end. With values [A, B] and a one-character
            // concat text ",", "A,B," becomes "A,B".
            dimensionFilterDescription.deleteCharAt(dimensionFilterDescription.length() - 1);

            dimensionFilterDescription.append(
                    ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_En_Space")
            );
            dimensionFilterDescription.append(
                    ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Common_De")
            );
        }
        return dimensionFilterDescription.toString();
    }


    /**
     * Resolves the row at one index into an Outlier. It serves both the start and the end of
     * intervals despite the parameter name. The dimension value is null when there is no dimension
     * field.
     */
    private AbnormalDataDTO.Outlier getOutlier(int startOutlierIndex, OutlierFieldDataBean dimensionField, OutlierFieldDataBean metricField, String dimensionName) {
        Object startDimensionValue = dimensionField != null ? dimensionField.getData().get(startOutlierIndex) : null;
        Object startMetricValue = metricField.getData().get(startOutlierIndex);
        return new AbnormalDataDTO.Outlier(startOutlierIndex, metricField.getFieldName(), dimensionName, startDimensionValue, startMetricValue);
    }


    /**
     * Returns false only when some measure in the session's data pool has the same id as the first
     * Metric bean and a value type of 97. An empty measure list therefore allows questions.
     */
    private boolean isRecommendQuestionAvailable(ConversationSubjectSessionInfo subjectSessionInfo, List<OutlierFieldDataBean> outlierFieldDataBeans) {
        String metricFieldId = outlierFieldDataBeans.stream()
                .filter(v -> StringUtils.equals(v.getFieldType(), FieldType.Metric.toString()))
                .findFirst()
                .map(OutlierFieldDataBean::getFieldId)
                .orElse("");

        return subjectSessionInfo.getFineReportPool().getDataPool().getMeasures()
                .stream()
                .map(MeasureFullConfigBean::getMeasureValue)
                .noneMatch(v -> StringUtils.equals(v.getValue().getId(), metricFieldId)
                        && v.getValue().getType() == 97);
    }

    /**
     * Walks the data model's fields in column order, pairing field i with column data i. A field
     * with no matching widget dimension ends the scan with null at once. The bean's display name
     * comes from the schema field named by the intention's single time unit, not from the chart
     * field.
     */
    private OutlierFieldDataBean buildDateOutlierFieldDataBean(VanDataModelProvider dataModel, TableWidgetBean widgetBean, Intention intention, SubjectSchemaBean subjectSchemaBean) {
        OutlierFieldDataBean dateOutlierFieldDataBean = new OutlierFieldDataBean();
        TimeUnit timeUnit = intention.getTime_unit_list().get(0);
        for (int i = 0; i < dataModel.getFields().size(); i++) {
            Field field = dataModel.getFields().get(i);
            Map<String, WidgetDimensionBean> dimensions = widgetBean.getDimensions();
            WidgetDimensionBean widgetDimensionBean = dimensions.get(field.getId());
            if (widgetDimensionBean == null) {
                return null;
            }
            // Every date column overwrites the bean, so with several date columns the last one
            // wins. With none, the bean comes back with no properties set.
            if (DimensionAndTargetHelper.isDateDimension(widgetDimensionBean)) {
                TableFieldDataBean tableFieldDataBean = subjectSchemaBean
                        .findFieldDataBeanByTableNameAndFieldName(timeUnit.getDimension().getDefault_table(), timeUnit.getDimension().getTable_field())
                        .orElseThrow(() -> new RuntimeException("Table field not found in subject schema, fieldName: " + timeUnit.getDimension().getTable_field()));

                String transferName = tableFieldDataBean.getFieldData().getField().getTransferName();
                dateOutlierFieldDataBean.setFieldName(transferName);
                dateOutlierFieldDataBean.setFieldId(widgetDimensionBean.getFieldId());
                dateOutlierFieldDataBean.setFieldType(FieldType.Date.toString());
                // Stores the time unit's enum constant name as a string, since the bean carries
                // the unit as text.
                dateOutlierFieldDataBean.setTimeUnit(timeUnit.getTime_unit().name());
                dateOutlierFieldDataBean.setData(dataModel.getColData().get(i));
                dateOutlierFieldDataBean.setGroupType(widgetDimensionBean.getGroup().getType());
            }
        }
        return dateOutlierFieldDataBean;
    }


    /**
     * Mirrors the date builder but selects numeric columns, and takes the display name from the
     * first calculation's metric. With several numeric columns the last one wins.
     */
    private OutlierFieldDataBean buildMetricOutlierFieldDataBean(VanDataModelProvider dataModel, TableWidgetBean widgetBean, Intention intention, SubjectSchemaBean subjectSchemaBean) {
        OutlierFieldDataBean metricOutlierFieldDataBean = new OutlierFieldDataBean();
        // The first calculation's metric must be a MetricModel, or the cast throws
        // ClassCastException.
        MetricModel metricModel = (MetricModel) intention.getCalculation_list().get(0).getMetric();
        for (int i = 0; i < dataModel.getFields().size(); i++) {
            Field field = dataModel.getFields().get(i);
            Map<String, WidgetDimensionBean> dimensions = widgetBean.getDimensions();
            WidgetDimensionBean widgetDimensionBean = dimensions.get(field.getId());
            if (widgetDimensionBean == null) {
                return null;
            }
            if (DimensionAndTargetHelper.isNumberDimension(widgetDimensionBean)) {
                TableFieldDataBean tableFieldDataBean = subjectSchemaBean
                        .findFieldDataBeanByTableNameAndFieldName(metricModel.getDefault_table(), metricModel.getTable_field())
                        .orElseThrow(() -> new RuntimeException("Table field not found in subject schema, fieldName: " + metricModel.getTable_field()));

                String transferName = tableFieldDataBean.getFieldData().getField().getTransferName();
                metricOutlierFieldDataBean.setFieldName(transferName);
                metricOutlierFieldDataBean.setFieldId(widgetDimensionBean.getFieldId());
                metricOutlierFieldDataBean.setFieldType(FieldType.Metric.toString());
                // Column i of the data model supplies the series that the connector checks and
                // that checkOutliers indexes into.
                metricOutlierFieldDataBean.setData(dataModel.getColData().get(i));
                metricOutlierFieldDataBean.setGroupType(widgetDimensionBean.getGroup().getType());
            }
        }
        return metricOutlierFieldDataBean;
    }

    /**
     * Maps the anomaly kind to its localized wording. POINT and any kind not listed share the
     * default abnormal text.
     */
    private String getWrongTextByType(AbnormalDataDTO.OutlierType outlierType, Locale language) {
        switch (outlierType) {
            case RISING_INTERVAL:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Rising_Interval");
            case FAILING_INTERVAL:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Failing_Interval");
            case STEEPLY_RISING_INTERVAL:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Steeply_Rising_Interval");
            case STEEPLY_FAILING_INTERVAL:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Steeply_Failing_Interval");
            case POINT:
            default:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Outlier_Check_Recommend_Default_Abnormal");
        }
    }

    /**
     * Maps the filter operator string to a localized token. Any other operator gives an empty
     * token, leaving only the surrounding space texts in the clause.
     */
    private String getDimensionFilterOperatorToken(DimensionFilter dimensionFilter, Locale language) {
        switch (dimensionFilter.getOperator()) {
            case "IN":
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_In");
            case "NOT_IN":
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Not_In");
            case "CONTAIN":
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Contain");
            case "NOT_CONTAIN":
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Not_Contain");
            case "BEGIN_WITH":
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Begin_With");
            case "NOT_BEGIN_WITH":
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Not_Begin_With");
            case "END_WITH":
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_End_With");
            case "NOT_END_WITH":
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Not_End_With");
            case "IS_NULL":
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Is_Null");
            case "NOT_NULL":
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "Fine-Plugin-ChatBI_Intent_Dimension_Filter_Operator_Not_Null");
            default:
                return "";
        }
    }

}

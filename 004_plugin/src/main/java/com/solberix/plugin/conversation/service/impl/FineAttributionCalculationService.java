/*
 * Computes metric attribution for a clicked point of a chart in a conversation. The chart's first
 * data row becomes one click metric per measure. Each click metric is sent as an explain request
 * against the linked table widget, and the returned top-N breakdowns become ranked rows. Analysis
 * dimensions come from the session's subject schema: first limited per model by distinct-value
 * count, then to three fields that the intention does not already use as dimension filters. With
 * one click metric, each dimension value gets its share of the clicked value; otherwise exactly
 * three are required, read as previous, current and fluctuation, and each value gets its share of
 * the total fluctuation. Rows are then sorted descending, deduplicated by field value and capped
 * at ten.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.explain.WidgetExplainRequestBean;
import com.solberix.dashboard.api.bean.widget.explain.setting.WidgetExplainExtraSourceBean;
import com.solberix.dashboard.api.bean.widget.explain.setting.WidgetExplainSettingBean;
import com.solberix.dashboard.api.bean.widget.explain.setting.WidgetExplainSettingItemBean;
import com.solberix.dashboard.api.bean.widget.link.ClickValue;
import com.solberix.dashboard.api.bean.widget.link.ClickValueItem;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.chart.chart.VanChart;
import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.dashboard.api.chart.style.FieldType;
import com.solberix.dashboard.api.service.FineWidgetExecutorService;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetExplainFullResult;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetExplainResult;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetTopExplainResult;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetTopExplainResultItem;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetTopExplainResultItemRow;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.conversation.bean.attribution.MetricAttributionBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.AttributionTableRowDataDTO;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.service.AttributionCalculationService;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.util.ConversationStreamUtil;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.third.apache.logging.log4j.util.Strings;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no per-call state; every call builds its own request bean and fetches the widget executor
 * service from the StableManager context for each explain request.
 */
@AutoBind
public class FineAttributionCalculationService implements AttributionCalculationService {
    /**
     * Maximum number of rows resortRowsDesc returns; it is applied after filtering and
     * deduplication, so fewer rows come back when fewer distinct field values survive.
     */
    private static final int LIMIT_COUNT = 10;

    /**
     * Entry point: derives the attribution request from the chart result and session, then hands
     * it to the bean-based overload. Fails with IllegalArgumentException when data is not a
     * VanChart or has no rows, and with ClassCastException when widgetBean is not a
     * TableWidgetBean.
     */
    @Override
    public List<AttributionTableRowDataDTO> calculateAttribution(WidgetBean widgetBean, Intention intention, ConversationSubjectSession subjectSession, String modelId, BIResult data, UserAuthority userAuthority) {
        MetricAttributionBean metricAttributionBean = buildMetricAttribution(widgetBean, modelId, subjectSession, intention, data);
        return calculateAttribution(metricAttributionBean, userAuthority);
    }

    /**
     * 计算结果 指标归因分析
     */
    public List<AttributionTableRowDataDTO> calculateAttribution(MetricAttributionBean metricAttributionBean, UserAuthority userAuthority) {
        List<AttributionTableRowDataDTO> rowDataDTOS = new ArrayList<>();
        // The mode is chosen by count alone: one click metric means a single point, and any other
        // count goes to the fluctuation path, which then requires exactly three, so two or four
        // metrics end in a RuntimeException there.
        boolean isFluctuation = metricAttributionBean.getClickMetrics().size() != 1;
        List<MetricAttributionBean.ClickMetric> clickMetrics = metricAttributionBean.getClickMetrics();
        if (isFluctuation) { //是趋势类型的点 波动贡献
            handleFluctuationContribution(metricAttributionBean, userAuthority, clickMetrics, rowDataDTOS);
            Function<AttributionTableRowDataDTO, Double> getContribution = AttributionTableRowDataDTO::getContribution;
            Predicate<AttributionTableRowDataDTO> dataDTOPredicate = r -> r.getContribution() != null;
            // Fluctuation rows are ranked by contribution, so rows whose contribution stayed null
            // because the total was null or zero are dropped at this step.
            rowDataDTOS = resortRowsDesc(rowDataDTOS, getContribution, dataDTOPredicate);
        } else { //非趋势类型的点 比例分析
            handleDotGroupProportion(metricAttributionBean, userAuthority, clickMetrics, rowDataDTOS);
            // Point rows are ranked by their share of the clicked value; a null target was already
            // turned into share 0, so such rows still take part.
            rowDataDTOS = resortRowsDesc(rowDataDTOS, AttributionTableRowDataDTO::getGroupProportion, r -> r.getGroupProportion() != null);
        }
        return rowDataDTOS;

    }


    /**
     * 处理趋势类型的点 波动贡献
     */
    private void handleFluctuationContribution(MetricAttributionBean requestBean, UserAuthority userAuthority, List<MetricAttributionBean.ClickMetric> clickMetrics, List<AttributionTableRowDataDTO> rowDataDTOS) {
        // buildClickMetric yields one entry per distinct measure group ending in _0, so this holds
        // only for charts with exactly three such measures.
        if (requestBean.getClickMetrics().size() != 3) {
            throw new RuntimeException("Fluctuation click value size must be 3");
        }
        // Results come back in click-metric order, which the fixed indexes below rely on.
        List<WidgetExplainFullResult> widgetExplainFullResults = calculateExplainResults(requestBean, userAuthority);
        // The third click metric is the fluctuation measure because buildClickMetric moves fields
        // whose name carries the fluctuation prefix behind all others; its clicked value is the
        // denominator of every contribution.
        Double fluctuationSum = clickMetrics.get(2).getMetricValue();
        // Checked only when the JVM runs with assertions enabled; one request per click metric
        // already gives three results after the size check above.
        assert widgetExplainFullResults.size() == 3;
        WidgetExplainFullResult preValueResult = widgetExplainFullResults.get(0);
        // Previous and current values are indexed by field id and dimension value, so each
        // fluctuation row can be matched to its two underlying values.
        Map<String, Map<String, Double>> preFieldIdAndFieldEnumToMetricValueMap = getFieldIdAndFieldEnumToMetricValueMap(preValueResult);
        WidgetExplainFullResult currentResult = widgetExplainFullResults.get(1);
        Map<String, Map<String, Double>> currentFieldIdAndFieldEnumToMetricValueMap = getFieldIdAndFieldEnumToMetricValueMap(currentResult);
        WidgetExplainFullResult fluctuationResult = widgetExplainFullResults.get(2);
        List<WidgetExplainResult> fluctuationResultList = fluctuationResult.getList();
        // 处理波动贡献
        for (WidgetExplainResult widgetExplainResult : fluctuationResultList) {
            if (widgetExplainResult instanceof WidgetTopExplainResult) {
                WidgetTopExplainResult topExplainResult = (WidgetTopExplainResult) widgetExplainResult;
                List<WidgetTopExplainResultItem> topExplainResultList = topExplainResult.getList();
                for (WidgetTopExplainResultItem widgetTopExplainResultItem : topExplainResultList) {
                    concatFluctuationRows(rowDataDTOS, widgetTopExplainResultItem, preFieldIdAndFieldEnumToMetricValueMap, currentFieldIdAndFieldEnumToMetricValueMap, fluctuationSum);
                }
            }
        }
    }


    /**
     * 处理归因分析的结果
     */
    @NotNull
    private static List<AttributionTableRowDataDTO> resortRowsDesc(List<AttributionTableRowDataDTO> rowDataDTOS, Function<AttributionTableRowDataDTO, Double> comparator,
                                                                   Predicate<AttributionTableRowDataDTO> dtoPredicate) {
        // Sorting happens before the field-value deduplication, so when one field value appears
        // under several fields, its highest-ranked copy reaches the key filter first. The limit
        // then keeps at most the ten highest remaining rows.
        return rowDataDTOS.stream()
                .filter(dtoPredicate)
                .sorted(Comparator.comparing(comparator).reversed())
                .distinct()
                .filter(r -> r.getFieldValue() != null)
                .filter(ConversationStreamUtil.distinctByKey(AttributionTableRowDataDTO::getFieldValue))
                .limit(LIMIT_COUNT)
                .collect(Collectors.toList());
    }


    /**
     * 处理非趋势类型的点 比例分析
     */
    private void handleDotGroupProportion(MetricAttributionBean requestBean, UserAuthority userAuthority, List<MetricAttributionBean.ClickMetric> clickMetrics, List<AttributionTableRowDataDTO> rowDataDTOS) {
        List<WidgetExplainFullResult> widgetExplainFullResults = calculateExplainResults(requestBean, userAuthority);
        // One click metric means one explain request, so exactly one result is expected; any other
        // count raises IllegalArgumentException.
        if (widgetExplainFullResults.size() != 1) {
            throw new IllegalArgumentException("metric attribution widgetExplainFullResults size expected 2 , but " + widgetExplainFullResults.size());
        }
        WidgetExplainFullResult widgetExplainFullResult = widgetExplainFullResults.get(0);
        List<WidgetExplainResult> resultList = widgetExplainFullResult.getList();
        MetricAttributionBean.ClickMetric clickMetric = clickMetrics.get(0);
        // The clicked measure's value is the denominator of every group proportion built below.
        Double metricSum = clickMetric.getMetricValue();
        // 处理比例分析
        for (WidgetExplainResult result : resultList) {
            if (result instanceof WidgetTopExplainResult) {
                WidgetTopExplainResult widgetTopExplainResult = (WidgetTopExplainResult) result;
                List<WidgetTopExplainResultItem> topExplainResultList = widgetTopExplainResult.getList();
                for (WidgetTopExplainResultItem widgetTopExplainResultItem : topExplainResultList) {
                    concatDotAttributionRow(widgetTopExplainResultItem, metricSum, rowDataDTOS);
                }

            }
        }
    }


    /**
     * 计算归因分析的结果
     */
    private List<WidgetExplainFullResult> calculateExplainResults(MetricAttributionBean requestBean, UserAuthority userAuthority) {
        List<WidgetExplainFullResult> widgetExplainResults = new ArrayList<>();
        // 计算归因分析的结果
        for (MetricAttributionBean.ClickMetric clickMetric : requestBean.getClickMetrics()) {
            // Every request shares the linked widget, setting and extra sources; only the click
            // value differs, so the results differ just by the clicked measure.
            WidgetExplainRequestBean widgetExplainRequestBean = new WidgetExplainRequestBean();
            widgetExplainRequestBean.setLinkedWidget(requestBean.getLinkedWidget());
            widgetExplainRequestBean.setClickValue(clickMetric.getClickValue());
            widgetExplainRequestBean.setSetting(requestBean.getSetting());
            widgetExplainRequestBean.setExtraSources(requestBean.getExtraSources());
            try {
                // The executor service is looked up on each iteration; a FineEngineException from
                // any request is rethrown unchecked, and the results gathered so far are
                // discarded.
                WidgetExplainFullResult widgetExplainResult = ((FineWidgetExecutorService) StableManager.getContext().getServiceBean(FineWidgetExecutorService.class)).getWidgetExplainResult(widgetExplainRequestBean, userAuthority);
                widgetExplainResults.add(widgetExplainResult);
            } catch (FineEngineException e) {
                throw new RuntimeException(e);
            }
        }
        return widgetExplainResults;
    }


    /**
     * 获取维度字段ID和维度值到指标值的映射
     */
    private static Map<String, Map<String, Double>> getFieldIdAndFieldEnumToMetricValueMap(WidgetExplainFullResult preValueResult) {
        List<WidgetExplainResult> preValueResultList = preValueResult.getList();
        Map<String, Map<String, Double>> fieldIdAndEnumToMetricValueMap = new HashMap<>();// 用于存储维度字段ID和维度值到指标值的映射
        for (WidgetExplainResult widgetExplainResult : preValueResultList) {
            if (widgetExplainResult instanceof WidgetTopExplainResult) {
                List<WidgetTopExplainResultItem> widgetTopExplainResultItems = ((WidgetTopExplainResult) widgetExplainResult).getList();
                for (WidgetTopExplainResultItem widgetTopExplainResultItem : widgetTopExplainResultItems) {
                    // Only the first field of each item becomes the key. A new inner map replaces
                    // any earlier one for the same field id, so a repeated field keeps only its
                    // last item's rows.
                    String fieldId = widgetTopExplainResultItem.getFields().get(0);
                    Map<String, Double> fieldEnumToMetricValueMap = new HashMap<>();// 用于存储维度值到指标值的映射
                    fieldIdAndEnumToMetricValueMap.put(fieldId, fieldEnumToMetricValueMap);
                    List<WidgetTopExplainResultItemRow> widgetTopExplainResultItemRows = widgetTopExplainResultItem.getRows();
                    // 处理维度值到指标值的映射
                    for (WidgetTopExplainResultItemRow widgetTopExplainResultItemRow : widgetTopExplainResultItemRows) {
                        List<Object> values = widgetTopExplainResultItemRow.getValues();
                        // Rows lacking a value list, a first value or a target value are skipped
                        // rather than stored, so later lookups for them return null.
                        if (values == null) {
                            continue;
                        }
                        Object value = values.get(0);
                        if (value == null) {
                            continue;
                        }
                        // Dimension values are keyed by their toString form, the same form
                        // concatFluctuationRows uses as its lookup key.
                        String fieldEnumValue = value.toString();
                        Double metricValue = widgetTopExplainResultItemRow.getTargetValue();
                        if (metricValue == null) {
                            continue;
                        }
                        fieldEnumToMetricValueMap.put(fieldEnumValue, metricValue);

                    }
                }
            }
        }
        return fieldIdAndEnumToMetricValueMap;
    }


    /**
     * 拼接波动贡献的结果
     */
    private static void concatFluctuationRows(List<AttributionTableRowDataDTO> rowDataDTOS, WidgetTopExplainResultItem widgetTopExplainResultItem, Map<String, Map<String, Double>> preFieldIdAndFieldEnumToMetricValueMap, Map<String, Map<String, Double>> currentFieldIdAndFieldEnumToMetricValueMap, Double fluctuationSum) {
        List<String> fields = widgetTopExplainResultItem.getFields();
        // buildExplainSetting builds only singleton combinations; an item with any other field
        // count aborts the whole calculation.
        if (fields.size() != 1) {
            throw new RuntimeException("fieldId size not support");
        } // todo 支持多字段combination
        String fieldId = fields.get(0); // 获取字段ID
        // An empty field id makes the item contribute no rows.
        if (Strings.isEmpty(fieldId)) {
            return;
        }
        List<WidgetTopExplainResultItemRow> widgetTopExplainResultItemRows = widgetTopExplainResultItem.getRows();
        // 遍历每一行，获取维度值和波动值，以及对应的前值和当前值， 计算贡献度
        for (WidgetTopExplainResultItemRow widgetTopExplainResultItemRow : widgetTopExplainResultItemRows) {
            List<Object> values = widgetTopExplainResultItemRow.getValues(); // 获取当前行的值
            Object value = values.get(0);// todo 支持多字段combination
            if (value == null) {
                continue;
            }
            String filedValue = value.toString();
            // The row's target value is this dimension value's change; rows without one are
            // skipped.
            Double fluctuationValue = widgetTopExplainResultItemRow.getTargetValue();
            if (fluctuationValue == null) {
                continue;
            }
            AttributionTableRowDataDTO attributionTableRowDataDTO = new AttributionTableRowDataDTO(); // 创建一个新的归因表行数据DTO
            attributionTableRowDataDTO.setFieldId(fieldId);
            attributionTableRowDataDTO.setFluctuation(fluctuationValue);
            attributionTableRowDataDTO.setFieldValue(filedValue);
            // Previous and current values come from the other two explain results and stay null
            // when that dimension value had no usable row there; they play no part in ranking.
            Double preValue = preFieldIdAndFieldEnumToMetricValueMap.get(fieldId).get(filedValue);
            attributionTableRowDataDTO.setPreValue(preValue);
            Double currentValue = currentFieldIdAndFieldEnumToMetricValueMap.get(fieldId).get(filedValue); // 获取当前值
            attributionTableRowDataDTO.setCurrentValue(currentValue);
            attributionTableRowDataDTO.setRowType(AttributionTableRowDataDTO.RowType.DIMENSION_VALUE);
            // Contribution is this value's share of the clicked fluctuation, for example 30 / 120
            // = 0.25. Values may be negative, so shares can fall below zero or exceed one. A null or
            // zero total leaves it unset, and the row is then dropped.
            if (fluctuationSum != null && fluctuationSum != 0D) {
                attributionTableRowDataDTO.setContribution(fluctuationValue / fluctuationSum);
            }
            rowDataDTOS.add(attributionTableRowDataDTO); // 将新的DTO添加到结果列表中

        }
    }


    /**
     * 拼接点的归因分析的结果
     */
    private static void concatDotAttributionRow(WidgetTopExplainResultItem widgetTopExplainResultItem, Double metricValue, List<AttributionTableRowDataDTO> rowDataDTOS) {
        List<String> fields = widgetTopExplainResultItem.getFields();
        // Same single-field rule as the fluctuation path.
        if (fields.size() != 1) {
            throw new RuntimeException("fieldId size not support");
        } // todo 支持多字段combination
        String fieldId = fields.get(0); // 获取字段ID
        List<WidgetTopExplainResultItemRow> widgetTopExplainResultItemRows = widgetTopExplainResultItem.getRows();
        // 遍历每一行，获取维度值和指标值，计算占比
        for (WidgetTopExplainResultItemRow widgetTopExplainResultItemRow : widgetTopExplainResultItemRows) {
            AttributionTableRowDataDTO attributionTableRowDataDTO = new AttributionTableRowDataDTO();
            attributionTableRowDataDTO.setFieldId(fieldId);
            attributionTableRowDataDTO.setRowType(AttributionTableRowDataDTO.RowType.DIMENSION_VALUE);
            // Unlike the fluctuation path, the raw first value is stored without a null check or
            // toString conversion; resortRowsDesc later discards rows whose field value is null.
            Object value = widgetTopExplainResultItemRow.getValues().get(0);
            attributionTableRowDataDTO.setFieldValue(value);
            Double dimensionFilterMetricValue = widgetTopExplainResultItemRow.getTargetValue();
            attributionTableRowDataDTO.setCurrentValue(dimensionFilterMetricValue);
            // Share of the clicked total: a target of 20 against a clicked value of 80 gives 0.25.
            // A missing target counts as share 0 instead of skipping the row.
            attributionTableRowDataDTO.setGroupProportion(dimensionFilterMetricValue == null ? 0D : dimensionFilterMetricValue.doubleValue() / metricValue.doubleValue());
            rowDataDTOS.add(attributionTableRowDataDTO);
        }
    }


    private MetricAttributionBean buildMetricAttribution(WidgetBean widgetBean,
                                                         String modelId,
                                                         ConversationSubjectSession subjectSession,
                                                         Intention intention,
                                                         BIResult data) {
        MetricAttributionBean metricAttributionBean = new MetricAttributionBean();
        // 选择归因分析的字段
        Map<String, List<TableFieldDataBean>> analysisFields = selectAnalysisFields(subjectSession);
        // The widget is cast without a type check, so only table widgets are accepted.
        metricAttributionBean.setLinkedWidget((TableWidgetBean) widgetBean);
        // The setting must be built before the extra sources, because buildExplainExtraSource
        // reads its field combinations to list the tables involved.
        metricAttributionBean.setSetting(buildExplainSetting(modelId, analysisFields, intention));
        metricAttributionBean.setExtraSources(buildExplainExtraSource(metricAttributionBean.getSetting()));
        metricAttributionBean.setClickMetrics(buildClickMetric(data));
        return metricAttributionBean;
    }


    private WidgetExplainSettingBean buildExplainSetting(String modelId, Map<String, List<TableFieldDataBean>> analysisFields, Intention intention) {
        WidgetExplainSettingBean settingBean = new WidgetExplainSettingBean();
        WidgetExplainSettingItemBean settingItemBean = new WidgetExplainSettingItemBean();
        // Only one setting item is created; buildExplainExtraSource reads it back as item 0.
        settingItemBean.setId("2");
        settingItemBean.setType(2);
        settingItemBean.setTop(1000); //默认取前1000个
        // These are the table fields the intention already filters on; fields whose name is among
        // them are left out of the combinations below.
        List<String> dimensionFilterFields = intention.getDimension_filter_list().stream()
                .map(f -> f.getDimension().getTable_field())
                .collect(Collectors.toList());
        // Takes only the requested model's fields; when no model matches, the combination list
        // stays empty.
        List<TableFieldDataBean> targetModelFields = analysisFields.entrySet().stream()
                .filter(e -> modelId.equals(e.getKey()))
                .findFirst()
                .map(Map.Entry::getValue).orElse(null);
        List<List<String>> fieldCombinationList = new ArrayList<>();
        if (targetModelFields != null) {
            // Each remaining field becomes its own single-field combination, in the order
            // selectAnalysisFields produced, and at most three are kept. With five candidates of
            // which one is filtered out, the first three of the other four are used.
            fieldCombinationList = targetModelFields.stream()
                    .filter(f -> !dimensionFilterFields.contains(f.getFieldData().getField().getName()))
                    .map(f -> Collections.singletonList(f.getFieldData().getField().getId()))
                    .limit(3)
                    .collect(Collectors.toList());
        }
        settingItemBean.setFieldCombinationList(fieldCombinationList);
        settingBean.setItems(Collections.singletonList(settingItemBean));
        return settingBean;
    }

    private WidgetExplainExtraSourceBean buildExplainExtraSource(WidgetExplainSettingBean settingBean) {
        WidgetExplainExtraSourceBean extraSourceBean = new WidgetExplainExtraSourceBean();
        extraSourceBean.setMeasures(Collections.emptyList());
        extraSourceBean.setMeasureTables(Collections.emptyMap());
        // Table names are derived from the single field id in each combination and deduplicated,
        // so three fields from one table yield one name.
        List<String> tableNames = settingBean.getItems().get(0)
                .getFieldCombinationList().stream()
                .map(f -> ServiceFieldIdUtils.getFineTableNameFromFineFieldId(f.get(0)))
                .distinct()
                .collect(Collectors.toList());
        extraSourceBean.setTableNames(tableNames);
        return extraSourceBean;
    }

    private List<MetricAttributionBean.ClickMetric> buildClickMetric(BIResult data) {
        // 现在只支持折线图
        if (!(data instanceof VanChart)) {
            throw new IllegalArgumentException("图标类型不支持归因分析");
        }
        VanChart previewResult = (VanChart) data;
        // The shared data model is preferred; otherwise the first geometry's data model is used,
        // and an empty geometry array leaves it null.
        VanDataModelProvider multipleLineChartData = (VanDataModelProvider) Optional.ofNullable(previewResult.getShared().getData())
                .orElseGet(() -> CollectionUtils.isEmpty(Arrays.asList(previewResult.getGeoms())) ? null : previewResult.getGeoms()[0].getDataModel());
        // A chart with no rows cannot supply a clicked value, so it is rejected here.
        if (multipleLineChartData == null || multipleLineChartData.getRowCount() == 0) {
            throw new IllegalArgumentException("生成归因分析数据失败,请确定返回的是折线图");
        }
        List<Field> fields = multipleLineChartData.getFields();
        List<List<Object>> colData = multipleLineChartData.getColData();
        List<FieldWithData> normalFieldList = new ArrayList<>();
        List<FieldWithData> fluctuationList = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            // Only the first cell of each column is read, so the clicked point is taken to be row
            // 0; colData is indexed in step with fields.
            FieldWithData fieldWithData = new FieldWithData(field, colData.get(i).get(0));
            // Fields whose name carries the fluctuation prefix are appended after all others,
            // keeping their relative order, which puts a single fluctuation measure last.
            if (!field.getName().startsWith("波动值-")) {
                normalFieldList.add(fieldWithData);
            } else {
                fluctuationList.add(fieldWithData);
            }
        }
        normalFieldList.addAll(fluctuationList);

        List<FieldWithData> dimensionFields = new ArrayList<>();
        List<FieldWithData> metricFields = new ArrayList<>();
        for (FieldWithData fieldWithData : normalFieldList) {
            // 组字段可能存在完全相同的两个字段,需要去除其中一个 todo 现在默认取_0后缀的, 但实际上是要看前端选择的
            if (fieldWithData.getField().getFieldType() == FieldType.MEASURE
                    && metricFields.stream().noneMatch(f -> f.getField().getGroupId().equals(fieldWithData.getField().getGroupId()))
                    && fieldWithData.getField().getGroupId().endsWith("_0")
            ) {
                metricFields.add(fieldWithData);
            } else if (fieldWithData.getField().getFieldType() == FieldType.DIMENSION) {
                // 去除对比维度
                if (!fieldWithData.getField().getGroupId().contains("target-name-field-id"))
                    dimensionFields.add(fieldWithData);
            }
        }
        // Every click metric gets the same dimension click values, so the metrics differ only in
        // which measure was clicked.
        return metricFields.stream().map(metricField -> createClickMetric(metricField, dimensionFields)).collect(Collectors.toList());
    }


    private MetricAttributionBean.ClickMetric createClickMetric(FieldWithData metricField, List<FieldWithData> dimensionFields) {
        MetricAttributionBean.ClickMetric clickMetric = new MetricAttributionBean.ClickMetric();
        // A non-numeric or null cell gives a null metric value; in the fluctuation path that
        // leaves every contribution unset.
        clickMetric.setMetricValue(metricField.getValue() instanceof Number ? ((Number) metricField.getValue()).doubleValue() : null);
        ClickValue clickValue = new ClickValue();
        // The field's group id serves as the click field id and its own id as dId;
        // createClickValueItem follows the same mapping.
        clickValue.setFieldId(metricField.getField().getGroupId());
        clickValue.setdId(metricField.getField().getId());
        List<ClickValueItem> valueItems = dimensionFields.stream().map(this::createClickValueItem).collect(Collectors.toList());
        clickValue.setValue(valueItems);
        clickMetric.setClickValue(clickValue);
        return clickMetric;
    }

    private ClickValueItem createClickValueItem(FieldWithData dimensionField) {
        ClickValueItem valueItem = new ClickValueItem();
        valueItem.setdId(dimensionField.getField().getId());
        valueItem.setFieldId(dimensionField.getField().getGroupId());
        // The cast requires dimension cells to be strings or null; any other type fails with
        // ClassCastException.
        valueItem.setText((String) dimensionField.getValue());
        Map<String, String> detail = new HashMap<>();
        String[] groupIdParts = dimensionField.getField().getGroupId().split("_");
        detail.put("name", dimensionField.getField().getName());
        // The group type is the last underscore-separated part of the group id, so abc_2 gives 2;
        // a group id without an underscore gives the whole id.
        detail.put("groupType", groupIdParts[groupIdParts.length - 1]);
        detail.put("dateFormatType", "0");
        valueItem.setDetail(detail);
        return valueItem;
    }

    /**
     * Pairs a chart field with its first-row cell; Lombok supplies the constructor and the
     * accessors buildClickMetric uses.
     */
    @Data
    @AllArgsConstructor
    private static class FieldWithData {
        private Field field;
        private Object value;
    }


    /**
     * 选择主题下的维度作为分析的字段, 每个模型取distinct数量最少的5个字段
     */
    private Map<String, List<TableFieldDataBean>> selectAnalysisFields(ConversationSubjectSession session) {
        Map<String, List<TableFieldDataBean>> analysisFields = new HashMap<>();
        SubjectSchemaBean schemaBean = session.getSchemaBean();
        List<SubjectModelSchemaBean> models = schemaBean.getModels();
        for (SubjectModelSchemaBean model : models) {
            // todo 这里要根据分析的指标来计算拿多少个维度字段(分析的字段过多容易失去分析意义)
            List<TableFieldDataBean> allFieldsInModel = model.findAllFields();
            // 过滤出distinct 数量大于2且小于1万的字段
            List<DistinctDimensionSize> distinctDimensionSizes = getDistinctDimensionSizes(allFieldsInModel);
            // Fields are ranked by ascending distinct count with a stable sort, so ties keep model
            // order, and the five lowest are kept; counts 3, 50 and 4 come out ordered 3, 4, 50.
            List<TableFieldDataBean> tableFieldDataBeans = distinctDimensionSizes
                    .stream()
                    .sorted(Comparator.comparingInt(DistinctDimensionSize::getDistinctSize))
                    .limit(5)
                    .map(DistinctDimensionSize::getField)
                    .collect(Collectors.toList());
            // Keyed by model id; a repeated model id overwrites the earlier entry.
            analysisFields.put(model.getModelId(), tableFieldDataBeans);
        }
        return analysisFields;
    }

    /**
     * Holder pairing a field with the distinct-value count that selectAnalysisFields sorts on.
     */
    @Data
    private static class DistinctDimensionSize {
        private TableFieldDataBean field;
        private int distinctSize;
    }

    private List<DistinctDimensionSize> getDistinctDimensionSizes(List<TableFieldDataBean> tableFieldDataBeans) {
        List<DistinctDimensionSize> distinctDimensionSizes = new ArrayList<>();
        for (TableFieldDataBean tableFieldDataBean : tableFieldDataBeans) {
            List<Object> dimensionValues = tableFieldDataBean.getFieldData().getData();
            int distinctSize = getDistinctSize(dimensionValues);
            // Both bounds are exclusive, so a field with 2 or with 10000 distinct values is left
            // out; a null data list counts as 0 and is left out too.
            if (distinctSize > 2 && distinctSize < 10000) {
                DistinctDimensionSize distinctDimensionSize = new DistinctDimensionSize();
                distinctDimensionSize.setField(tableFieldDataBean);
                distinctDimensionSize.setDistinctSize(distinctSize);
                distinctDimensionSizes.add(distinctDimensionSize);
            }
        }
        return distinctDimensionSizes;
    }

    private int getDistinctSize(List<Object> dimensionValues) {
        if (dimensionValues == null) {
            return 0;
        }
        // A HashSet counts null as one value, so the values a, b, null, a yield 3.
        Set<Object> distinctValues = new HashSet<>(dimensionValues);
        return distinctValues.size();
    }
}

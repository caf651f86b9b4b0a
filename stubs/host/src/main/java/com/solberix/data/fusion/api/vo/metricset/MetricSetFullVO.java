package com.solberix.data.fusion.api.vo.metricset;

import java.util.Optional;
import java.util.List;
import java.util.ArrayList;
import com.solberix.data.fusion.api.vo.semantic.SemanticFieldFullVO;
import com.solberix.data.fusion.api.vo.metric.FineMetricFullVO;
import java.util.Map;

/**
 * Host stand-in: the BI platform's MetricSetFullVO, with only the members the plug-in calls.
 */
public class MetricSetFullVO {
    private String id;
    private String name;
    private Map<String, FineMetricFullVO> metrics;
    private Map<String, SemanticFieldFullVO> calcDimMeaFields;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, FineMetricFullVO> getMetrics() {
        return metrics;
    }

    public void setMetrics(Map<String, FineMetricFullVO> metrics) {
        this.metrics = metrics;
    }

    public Map<String, SemanticFieldFullVO> getCalcDimMeaFields() {
        return calcDimMeaFields;
    }

    public void setCalcDimMeaFields(Map<String, SemanticFieldFullVO> calcDimMeaFields) {
        this.calcDimMeaFields = calcDimMeaFields;
    }

    public List<String> getMetricIds() {
        return metrics == null ? new ArrayList<>() : new ArrayList<>(metrics.keySet());
    }

    public Optional<FineMetricFullVO> getMetric(String metricId) {
        return metrics == null ? Optional.empty() : Optional.ofNullable(metrics.get(metricId));
    }

    public List<String> getCalcDimMeaFieldIds() {
        return calcDimMeaFields == null ? new ArrayList<>() : new ArrayList<>(calcDimMeaFields.keySet());
    }

    public Optional<SemanticFieldFullVO> getCalcDimMeaField(String fieldId) {
        return calcDimMeaFields == null ? Optional.empty() : Optional.ofNullable(calcDimMeaFields.get(fieldId));
    }
}

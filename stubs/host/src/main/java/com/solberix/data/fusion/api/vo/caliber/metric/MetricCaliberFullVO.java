package com.solberix.data.fusion.api.vo.caliber.metric;

import com.solberix.data.fusion.api.vo.caliber.measure.MeasureCaliberFullVO;
import com.solberix.data.fusion.api.vo.caliber.dimension.FineDimensionCaliberFullVO;
import java.util.Map;
import com.solberix.data.fusion.api.vo.caliber.ModelCaliberFullVO;

/**
 * Host stand-in: the BI platform's MetricCaliberFullVO, with only the members the plug-in calls.
 */
public class MetricCaliberFullVO extends ModelCaliberFullVO {
    private Map<String, FineDimensionCaliberFullVO> parentDimensionMap;
    private Map<String, MeasureCaliberFullVO> parentMeasureMap;
    private Map<String, MetricCaliberFullVO> parentMetricMap;


    public Map<String, FineDimensionCaliberFullVO> getParentDimensionMap() {
        return parentDimensionMap;
    }

    public void setParentDimensionMap(Map<String, FineDimensionCaliberFullVO> parentDimensionMap) {
        this.parentDimensionMap = parentDimensionMap;
    }

    public Map<String, MeasureCaliberFullVO> getParentMeasureMap() {
        return parentMeasureMap;
    }

    public void setParentMeasureMap(Map<String, MeasureCaliberFullVO> parentMeasureMap) {
        this.parentMeasureMap = parentMeasureMap;
    }

    public Map<String, MetricCaliberFullVO> getParentMetricMap() {
        return parentMetricMap;
    }

    public void setParentMetricMap(Map<String, MetricCaliberFullVO> parentMetricMap) {
        this.parentMetricMap = parentMetricMap;
    }
}

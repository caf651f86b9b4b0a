/*
 * Holds dashboard metric values; Lombok @Data generates accessors, equals, hashCode and toString
 * for every field.
 */
package com.solberix.plugin.assistant.general.dto;

import com.solberix.plugin.assistant.general.bean.ChartAnalysisBean;
import com.solberix.plugin.assistant.general.bean.DashboardInfoBean;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class AIDashboardMetricDto {
    /**
     * Starts as an empty list rather than null, so callers can add names without a null check.
     */
    private List<String> tableNames = new ArrayList<>();
    private int totalFieldCount;
    private long currentTime;
    private String userAction;
    private String userInput;
    private ChartAnalysisBean chartAnalysisBean;
    private DashboardInfoBean dashboardInfoBean;
}

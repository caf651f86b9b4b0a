package com.solberix.plugin.assistant.general.bean;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The chart analysis that WidgetGeneralAssistant reads from the model's answer; the session keeps
 * it and AIDashboardMetricDto carries it on as it is.
 */
@Data
@NoArgsConstructor
public class ChartAnalysisBean {
}

/*
 * Emits a progress message that names the data fields a dashboard draws on. The task reads the
 * "dashboardMeta" context value, gathers field metadata from every chart widget, splits it into
 * dimensions and metrics, and passes the composed text to thinking. When that value is missing,
 * the heading text is fetched but nothing is emitted.
 */
package com.solberix.plugin.chat.dashboard.task.impl.report;

import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.meta.FieldMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DataRetrievalTask extends AbstractTask {

    @Override
    public String getType() {
        return "DataRetrieval";
    }

    @Override
    public void realExecute(TaskContext context) throws Exception {
        String firstText = getLocalTextByDefault("Fine-Plugin-ChatBI_DataRetrieval_Thinking");


        Optional<SubjectResourceMetaInfo> dashboardMetaOptional = context.getContextValue("dashboardMeta");

        if (dashboardMetaOptional.isPresent()) {
            SubjectResourceMetaInfo  subjectResourceMetaInfo = dashboardMetaOptional.get();
            // Fields of all charts are flattened into one list without removing duplicates, so a
            // field used by two charts is named twice.
            List<FieldMetaInfo> chartFields = subjectResourceMetaInfo.getChartWidgetInfos().stream().flatMap(chart -> chart.getFieldMetas().stream()).collect(Collectors.toList());
            // Fields whose type is neither DIMENSION nor METRIC fall into neither list and are not
            // reported.
            List<FieldMetaInfo> dimensions = chartFields.stream().filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.DIMENSION).collect(Collectors.toList());
            List<FieldMetaInfo> metrics = chartFields.stream().filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.METRIC).collect(Collectors.toList());

            String thinking = getThinking(dimensions, metrics, firstText);

            thinking(context, thinking);
        }
    }

    @NotNull
    private String getThinking(List<FieldMetaInfo> dimensions, List<FieldMetaInfo> metrics, String firstText) {
        // Names are joined with the ideographic comma, so metrics Sales and Profit give
        // "Sales、Profit". An empty list yields an empty string, which suppresses its section
        // below.
        String dimensionNames = dimensions.stream().map(FieldMetaInfo::getFieldName).collect(Collectors.joining("、"));
        String metricNames = metrics.stream().map(FieldMetaInfo::getFieldName).collect(Collectors.joining("、"));

        String metricsText = metricNames.isEmpty() ? "" : "·" + getLocalTextByDefault("Fine-Plugin-ChatBI_DataRetrieval_Thinking_Metric") + ": " + metricNames;
        String dimensionsText = dimensionNames.isEmpty() ? "" : "·" + getLocalTextByDefault("Fine-Plugin-ChatBI_DataRetrieval_Thinking_Dimension")  + ": " + dimensionNames;

        return getWholeText(firstText, metricsText, dimensionsText);
    }

    @NotNull
    private static String getWholeText(String firstText, String metricsText, String dimensionsText) {
        // Sections go on separate lines in the fixed order heading, metrics, dimensions, and empty
        // ones are skipped. For example, with only dimensions present the result is
        // "heading\n·label: Region".
        if (StringUtils.isNotEmpty(metricsText) && StringUtils.isNotEmpty(dimensionsText)) {
            return firstText + "\n" + metricsText + "\n" + dimensionsText;
        } else if (StringUtils.isNotEmpty(metricsText) && StringUtils.isEmpty(dimensionsText)) {
            return firstText + "\n" + metricsText;
        } else if (StringUtils.isEmpty(metricsText) && StringUtils.isNotEmpty(dimensionsText)) {
            return firstText + "\n" + dimensionsText;
        } else {
            return firstText;
        }
    }
}

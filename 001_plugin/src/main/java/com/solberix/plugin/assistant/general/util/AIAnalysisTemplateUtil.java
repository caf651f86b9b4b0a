/*
 * Turns a caller-supplied prompt template into the final prompt text through String.format. One
 * method fills in table and field descriptions, the user's extra request and today's date. The
 * other fills in the card and chart counts from a layout. Placeholders in each template must match
 * these arguments in number, order and type.
 */
package com.solberix.plugin.assistant.general.util;

import com.solberix.plugin.assistant.general.bean.AnalysisTableInfoBean;
import com.solberix.plugin.assistant.general.common.AnalysisFieldType;
import com.solberix.plugin.assistant.general.style.ChartWidgetLayout;
import com.fr.stable.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

public class AIAnalysisTemplateUtil {

    /**
     * The template needs three string placeholders in this order: tables, request, date. Missing
     * ones make String.format throw.
     */
    public static String renderAnalysisThinkingAskMag(String prompt,
                                                      List<AnalysisTableInfoBean> tableInfos,
                                                      String analysisRequire) {
        StringBuilder tableInfoStr = new StringBuilder("");
        for (int i = 0; i < tableInfos.size(); i++) {
            AnalysisTableInfoBean tableInfo = tableInfos.get(i);
            // Each table adds two lines. For example, the first table gives "数据表1:" plus its name,
            // then its fields as name(type) joined by commas.
            tableInfoStr.append("数据表" + (i + 1) + ":").append(tableInfo.getTableName()).append("\n");
            tableInfoStr.append("字段名称与类型:").append(tableInfo.getFieldInfos().stream()
                    .map(fieldInfo -> fieldInfo.getFieldName() + "(" + AnalysisFieldType.getFieldName(fieldInfo.getFieldType()) + ")")
                    .collect(Collectors.joining(","))).append("\n");
        }

        // If StringUtils.isEmpty reports the request as empty, a fixed sentence saying so takes
        // its place; otherwise a lead-in phrase is put before the text.
        analysisRequire = StringUtils.isEmpty(analysisRequire) ? "用户补充的分析诉求为空；" :
                "还应尽量满足用户补充的分析诉求:" + analysisRequire;

        Calendar calendar = Calendar.getInstance();
        // Formats the current date in the default time zone as year, month and day with Chinese
        // unit characters.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        String formatData = sdf.format(calendar.getTime());
        return String.format(prompt, tableInfoStr, analysisRequire, formatData);
    }


    /**
     * Passes two integers, cards first and then charts, so the template needs matching integer or
     * string placeholders.
     */
    public static String renderAnalysisAdviceAskMag(String prompt, ChartWidgetLayout chartWidgetLayout) {
        return String.format(prompt, chartWidgetLayout.getIndicatorsCardNum(), chartWidgetLayout.getAnalysisChartNum());
    }
}

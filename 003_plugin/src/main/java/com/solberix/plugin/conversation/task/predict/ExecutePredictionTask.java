/*
 * Runs prediction over the charts that the history-query task stored in the same task context.
 * Each resolved chart is paired with its resolution parameters by list index. When the calculation
 * service returns prediction rows for a chart, the rows inside the intention's date range are
 * formatted for the user's locale and streamed as a Markdown table through thinking. The
 * prediction is then written into the chart, which is flagged as predicted. The same result object
 * is republished for the visualization task.
 */
package com.solberix.plugin.conversation.task.predict;

import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.task.utils.FieldDataMarkdownUtils;

import java.util.Collections;
import java.util.List;

public class ExecutePredictionTask extends AbstractTask {
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);

    @Override
    protected void realExecute(TaskContext context) throws Exception {
        // Both values come from the history-query task; a missing key aborts with a checked
        // exception before any chart is touched.
        AIChatResultDTO historyChatResultDTO =  context.<AIChatResultDTO>getContextValue("historyChatResultDTO").orElseThrow(()->new Exception("historyChatResultDTO missing"));
        List<ChartResolutionParams> chartResolutionParamsList = context.<List<ChartResolutionParams>>getContextValue("chartResolutionParamsList").orElseThrow(()->new Exception("chartResolutionParamsList missing"));
        List<AIResolvedChartDTO> resolvedCharts = historyChatResultDTO.getResolvedCharts();
        // Index i must address the same chart in both lists; this holds because the history-query
        // task appends to both lists in one loop iteration.
        for (int i = 0; i < resolvedCharts.size(); i++) {
            AIResolvedChartDTO resolvedChart = resolvedCharts.get(i);
            ChartResolutionParams chartResolutionParams = chartResolutionParamsList.get(i);
            //预测
            List<FieldDataDTO> predictData = conversationCalculationService.getPredictData(chartResolutionParams,resolvedChart);
            //预测后更新结果数据
            if(!predictData.isEmpty()){
                //根据预测时间过滤 只展示预测期到预测结束日期的数据
                List<FieldDataDTO> filteredPredictData = conversationCalculationService.filterPredictDataByDateRange(predictData, chartResolutionParams.getIntention());
                // Assumes the widget is a table widget; any other widget type fails here with
                // ClassCastException.
                TableWidgetBean tableWidgetBean = (TableWidgetBean) resolvedChart.getWidgetBean();

                // 1.格式化日期和数字
                FieldDataMarkdownUtils.formatData(filteredPredictData,tableWidgetBean,context.getLocale());
                // 2.将筛选后的数据转换为Markdown表格
                String predictDataTableMarkdown = FieldDataMarkdownUtils.convertToMarkdownTable(filteredPredictData);
                thinking(context,Collections.singletonList(predictDataTableMarkdown));
                // 3.将预测数据填充到图表
                conversationCalculationService.fillPredictDataToChart(chartResolutionParams,resolvedChart,predictData);
                resolvedChart.setPredicted(true);
            }
        }
        context.putContextValue("aiChatResultDTO",historyChatResultDTO);
    }

    @Override
    public String getType() {
        return "ExecutePrediction";
    }
}

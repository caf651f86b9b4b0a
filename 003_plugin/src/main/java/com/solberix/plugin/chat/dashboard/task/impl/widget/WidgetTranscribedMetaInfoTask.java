/*
 * Prepares the transcript of one chart widget for the result step. It reads the WidgetInfo under
 * "widgetInfo", streams a title line and one line per describable filter control feeding a table
 * widget, then converts the widget to ChartWidgetMetaInfo and to transcripts. The transcripts go
 * under "chartWidgetTranscripts", which WidgetTranscribedResultTask requires, so this task must
 * run first.
 */
package com.solberix.plugin.chat.dashboard.task.impl.widget;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetQueryInfoBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.connector.transcript.ChartWidgetTranscript;
import com.solberix.plugin.chat.dashboard.dto.retrieval.WidgetInfo;
import com.solberix.plugin.chat.dashboard.exception.UnexpectedQueryException;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.chat.dashboard.transformer.TranscriptTransformer;
import com.solberix.plugin.chat.dashboard.transformer.widget.ReportWidgetMetaInfoTransformer;
import com.solberix.plugin.chat.dashboard.util.ControllerToDescriptionVisitor;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.utils.CollectionUtils;
import com.fr.third.apache.logging.log4j.util.Strings;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 描述：获取当前图表的元信息，同时得到当前的组件存在的筛选组件，将筛选组件的参数转为文字信息返回
 **/
public class WidgetTranscribedMetaInfoTask extends AbstractTask {

    /**
     * The transformer is fetched from ConversationContext when the task is constructed, so that
     * bean must already be registered at that point.
     */
    private final TranscriptTransformer transformer = ConversationContext.getBean(TranscriptTransformer.class);

    @Override
    protected void realExecute(TaskContext context) throws Exception {
        Optional<WidgetInfo> widgetInfo = context.getContextValue("widgetInfo");
        if (!widgetInfo.isPresent()) {
            throw new UnexpectedQueryException("No widgetInfo found");
        }
        WidgetBean widgetBean = widgetInfo.get().getWidgetBean();
        // 获取图名
        if (Strings.isNotEmpty(widgetBean.getName())) {
            String widgetName = DashboardBIInfoHelper.getNameFromWidgetBean(widgetBean);
            // 用于思考
            thinking(context, getLocalTextByDefault("Fine-Plugin-ChatBI_Widget_Transcribed_Info_Title", widgetName) + "\n");
        }
        //获取依赖的控件
        if (widgetBean instanceof TableWidgetBean) {
            TableWidgetBean tableWidgetBean = (TableWidgetBean) widgetBean;
            WidgetQueryInfoBean queryInfo = tableWidgetBean.getQueryInfo();
            // A null widget-id map is replaced by an empty one, so a query without bound filters
            // just skips the loop.
            Map<String, WidgetBean> widgetIdValueMap = CollectionUtils.ensureNotNullMap(queryInfo.getWidgetIdValueMap());
            for (WidgetBean filterWidgetBean : widgetIdValueMap.values()) {
                try {
                    // An empty result means the control has no description to show, and no line is
                    // emitted for it.
                    Optional<String> optional = filterWidgetBean.accept(new ControllerToDescriptionVisitor());
                    if (optional.isPresent()) {
                        // 用于思考
                        thinking(context, optional.get() + "\n");
                    }
                } catch (Exception ignored) {

                }
            }
        }

        //这个不需要字段解释，放一个空map
        ChartWidgetMetaInfo metaInfo = widgetBean.accept(new ReportWidgetMetaInfoTransformer(Collections.emptyMap(), Collections.emptyMap()));
        // The single widget and its metadata are passed as one-element lists along with the user's
        // authority.
        List<ChartWidgetTranscript> chartWidgetTranscripts = transformer.transformChartWidgets(Collections.singletonList(metaInfo), Collections.singletonList(widgetBean), context.getUserAuthority());
        context.putContextValue("chartWidgetTranscripts", chartWidgetTranscripts);
    }

    @Override
    public String getType() {
        return "WidgetTranscribedMetaInfo";
    }
}

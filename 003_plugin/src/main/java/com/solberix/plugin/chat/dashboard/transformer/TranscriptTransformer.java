/*
 * Declares two conversions into transcripts: a whole dashboard report with query conditions and
 * user authority applied, and a standalone list of chart widgets computed from their beans.
 */
package com.solberix.plugin.chat.dashboard.transformer;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.bean.task.report.WidgetBeanCollection;
import com.solberix.plugin.chat.dashboard.connector.transcript.ChartWidgetTranscript;
import com.solberix.plugin.chat.dashboard.connector.transcript.DashboardTranscript;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;

import java.util.List;

public interface TranscriptTransformer {
    /**
     * Builds a dashboard transcript for one subject from its metadata, the widget beans to
     * compute, the conditions to apply and the user's authority.
     */
    DashboardTranscript transformReport(SubjectResourceMetaInfo subjectResourceMetaInfo,
                                        List<QueryCondition> conditions,
                                        WidgetBeanCollection widgetBeanCollection, UserAuthority userAuthority);

    /**
     * Builds chart transcripts for the given beans, matching them to metadata by widget id.
     */
    List<ChartWidgetTranscript> transformChartWidgets(List<ChartWidgetMetaInfo> chartWidgetMetaInfos,
                                                      List<WidgetBean> widgetBeans,
                                                      UserAuthority userAuthority);
}

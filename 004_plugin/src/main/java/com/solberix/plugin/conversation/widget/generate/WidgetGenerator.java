/*
 * Turns a list of global behaviours, a predicted chart type, the conversation session, the
 * intention, the user's authority and a report pool into one generated WidgetBean.
 */
package com.solberix.plugin.conversation.widget.generate;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.List;

public interface WidgetGenerator {
    /**
     * The report pool is an argument, so the caller must fetch it before generation starts.
     */
    WidgetBean generateWidget(List<GlobalBehaviour> visualizingActions,
                              ChartType predictedChartType,
                              ConversationSubjectSession session,
                              Intention intention,
                              UserAuthority userAuthority,
                              FineReportPool reportPool);
}

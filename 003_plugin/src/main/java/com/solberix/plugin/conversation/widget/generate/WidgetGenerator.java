/*
 * Declares the single entry point that turns global behaviours, chart type, session info,
 * intention, user authority and the current report pool into a WidgetBean.
 */
package com.solberix.plugin.conversation.widget.generate;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.List;

public interface WidgetGenerator {
    WidgetBean generateWidget(List<GlobalBehaviour> globalBehaviours,ChartType chartType, ConversationSubjectSessionInfo sessionInfo, Intention currentIntention, UserAuthority userAuthority, FineReportPool reportPool);
}

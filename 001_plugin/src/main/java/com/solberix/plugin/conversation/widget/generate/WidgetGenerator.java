package com.solberix.plugin.conversation.widget.generate;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.List;

/**
 * 组件生成器
 */
public interface WidgetGenerator {

    /**
     * 根据数据级分析行为、图表类型、会话、意图，用户权限和当前报告池生成组件
     *
     * @param dataLevelBehaviours 分析行为
     * @param chartType           组件类型
     * @param session             会话
     * @param currentIntention    当前意图
     * @param userAuthority       用户权限
     * @param reportPool          报告池
     * @return WidgetBean
     */
    WidgetBean generateWidget(List<GlobalBehaviour> dataLevelBehaviours,
                              ChartType chartType,
                              ConversationSession session,
                              Intention currentIntention,
                              UserAuthority userAuthority,
                              FineReportPool reportPool);
}

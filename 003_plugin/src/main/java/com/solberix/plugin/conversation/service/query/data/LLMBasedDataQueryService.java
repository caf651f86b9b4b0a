/*
 * Declares an LLM-based query contract: query takes the same parameters and returns the same
 * result type as the grammar-based query, and getChartDataBeans turns resolved charts into chart
 * data.
 */
package com.solberix.plugin.conversation.service.query.data;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.service.query.params.DataQueryParams;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;

import java.util.List;
import java.util.Locale;

public interface LLMBasedDataQueryService {
    AIChatResultDTO query(DataQueryParams params);

    /**
     * Chart data is produced for the given session, subject session info, user authority and
     * locale.
     */
    List<ChartDataBean> getChartDataBeans(List<AIResolvedChartDTO> aiResolvedChartDTOs,
                                          ConversationChatSession conversationSession,
                                          ConversationSubjectSessionInfo conversationSubjectSessionInfo,
                                          UserAuthority userAuthority,
                                          Locale language);
}

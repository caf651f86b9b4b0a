package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;

import java.util.List;

/**
 * 监控记录服务接口
 * 提供查询启动记录监控相关的功能
 *
 */
public interface MonitorRecordService {

    /**
     * 记录对话监控数据
     */
    void recordMonitorQuery(QuerySentence querySentence, UserAuthority userAuthority, AIChatResultDTO aiChatResultDTO, String queryType, ConversationSubjectSession currentSession, long timestamp);

    /**
     * 记录对话异常监控数据
     */
    void recordErrorMonitorQuery(QuerySentence sentence, UserAuthority userAuthority, String queryId, String queryType, ConversationSubjectSession currentSession, String code, String errorMsg, long timestamp);

    /**
     * 记录问数用户反馈监控数据
     */
    void recordFeedback(String queryId, String subjectId, List<FeedbackDetailBean> feedbacks);

    /**
     * 记录确认字段监控
     */
    void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationList);
}

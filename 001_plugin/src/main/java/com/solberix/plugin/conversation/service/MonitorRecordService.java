package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.session.ConversationSession;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface MonitorRecordService {

    /**
     * 记录查询记录
     * @param sentence
     * @param user
     * @param result
     * @param queryType
     * @param session
     * @param timestamp 查询开始时间
     */
    void recordMonitorQuery(QuerySentence sentence, UserAuthority user, AIChatResultDTO result,
                            String queryType, ConversationSession session, long timestamp, @Nullable String tagId);

    /**
     * Unlike recordMonitorQuery, this takes no result DTO and no nullable tag id. Instead it
     * takes a query id, an error code and an error detail, along with the start time.
     */
    void recordErrorMonitorQuery(QuerySentence sentence, UserAuthority userAuthority, String queryId, String queryType, ConversationSession session, String errorCode, String errorDetail, long timestamp);

    void recordFeedback(String queryId, String subjectId, List<FeedbackDetailBean> details);

    /**
     * Interface methods are public either way, so this modifier changes nothing.
     */
    public void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeans);
}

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
     * @param subjectId
     * @param session
     * @param time 耗时
     */
    void recordMonitorQuery(QuerySentence sentence, UserAuthority user, AIChatResultDTO result,
                            String subjectId, ConversationSession session, long time, @Nullable String chainId);

    /**
     * Unlike recordMonitorQuery, this takes no result DTO and no nullable chain id. Instead it
     * takes an error, an error message and a trace id, along with the elapsed time.
     */
    void recordErrorMonitorQuery(QuerySentence sentence, UserAuthority userAuthority, String subjectId, String error, ConversationSession session, String errMsg, String traceId, long time);

    void recordFeedback(String sessionId, String subject, List<FeedbackDetailBean> details);

    /**
     * Interface methods are public either way, so this modifier changes nothing.
     */
    public void updateConfirmFields(String sid, List<DisambiguationBean> disambiguationBeans);
}

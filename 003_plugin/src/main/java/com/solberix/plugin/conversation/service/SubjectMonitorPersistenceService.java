package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.dto.common.ConversationWebErrorInfoDTO;
import com.solberix.plugin.conversation.session.ConversationSession;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Writes monitor records for each query, keyed by its query UUID. A record is first written by
 * recordMonitorQuery or recordErrorMonitorQuery. It is later changed by the same key with
 * feedback, confirmed fields, empty-data checks and error info. The key must therefore stay the
 * same for the whole life of a query, or later updates miss the record.
 */
public interface SubjectMonitorPersistenceService {


    /**
     * 记录查询行数据
     *
     * @param query                句子
     * @param userAuthority        用户信息
     * @param chatResult           回答结果
     * @param subjectIdentity      业务包identity
     * @param subjectId            业务包Id
     * @param costTime             回答耗时
     * @param errorCode            错误码JSON
     * @param queryUUID            查询ID
     * @param quotedContent        引用内容
     * @param disambiguationBeanIs 选歧字段
     */
    void recordMonitorQuery(QuerySentence query, UserAuthority userAuthority, AIChatResultDTO chatResult,
                            String subjectIdentity, String subjectId, long costTime, @Nullable String errorCode, String queryUUID,
                            QuotedContentDTO quotedContent, List<DisambiguationBean> disambiguationBeanIs);
    /**
     * 更新暂存的查询行数据
     *
     * @param query
     * @param chatResult
     * @param queryUUID
     * @param quotedContent
     */
    void updateMonitorQuery(QuerySentence query, AIChatResultDTO chatResult,
                            String queryUUID, QuotedContentDTO quotedContent);


    /**
     * 记录查询异常行数据
     *
     * @param query                句子
     * @param userAuthority        用户信息
     * @param subjectId            业务包Id
     * @param queryUUID            查询ID
     * @param conversationSession  会话信息
     * @param ttft                 首句
     * @param trace                错误文本
     * @param costTime             回答耗时
     */
    void recordErrorMonitorQuery(QuerySentence query, UserAuthority userAuthority,
                                 String subjectId, String queryUUID, ConversationSession conversationSession, String ttft,
                                 String trace, long costTime);

    /**
     * 更新反馈信息
     * @param queryUUID
     * @param details
     */
    void recordFeedback(String queryUUID, String subjectId, List<FeedbackDetailBean> details);
    /**
     * Stores the disambiguation choices the user confirmed for the record with this queryUUID.
     * recordMonitorQuery takes the same bean type when the record is first written.
     */
    void updateConfirmFields(String queryUUID, List<DisambiguationBean> disambiguationBeanList);

    /**
     * 记录查询监测数据
     *
     * @param queryUUID
     * @param chatResult
     */
    void recordEmptyDataMonitorRecordIfNecessary(String queryUUID, AIChatResultDTO chatResult, UserAuthority userAuthority);



    /**
     * Updates the error info of an existing monitor record for the user's authority. The key is
     * named queryId here and queryUUID elsewhere in this interface.
     */
    void updateErrorMonitorRecord(String queryId, ConversationWebErrorInfoDTO errorInfo, UserAuthority userAuthority);
}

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
 * Writes monitor records for each query, keyed by its query id. A record is first written by
 * recordMonitorQuery or recordErrorMonitorQuery. It is later changed by the same key with
 * feedback, confirmed fields, empty-data checks and error info. The key must therefore stay the
 * same for the whole life of a query, or later updates miss the record.
 */
public interface SubjectMonitorPersistenceService {


    /**
     * 记录查询行数据
     *
     * @param sentenceDTO            句子
     * @param userAuthority          用户信息
     * @param resolvedDTO            回答结果
     * @param queryType              查询类型
     * @param subjectId              业务包Id
     * @param timestamp              查询时间
     * @param tagId                  标签ID
     * @param conversationMode       对话模式
     * @param quotedContent          引用内容
     * @param externalDisambiguation 选歧字段
     */
    void recordMonitorQuery(QuerySentence sentenceDTO, UserAuthority userAuthority, AIChatResultDTO resolvedDTO,
                            String queryType, String subjectId, long timestamp, @Nullable String tagId, String conversationMode,
                            QuotedContentDTO quotedContent, List<DisambiguationBean> externalDisambiguation);
    /**
     * 更新暂存的查询行数据
     *
     * @param sentenceDTO
     * @param resolvedDTO
     * @param subjectId
     * @param quotedContent
     */
    void updateMonitorQuery(QuerySentence sentenceDTO, AIChatResultDTO resolvedDTO,
                            String subjectId, QuotedContentDTO quotedContent);


    /**
     * 记录查询异常行数据
     *
     * @param sentenceDTO          句子
     * @param userAuthority        用户信息
     * @param queryId              查询ID
     * @param queryType            查询类型
     * @param conversationSession  会话信息
     * @param errorCode            错误码
     * @param errorDetail          错误文本
     * @param timestamp            查询时间
     */
    void recordErrorMonitorQuery(QuerySentence sentenceDTO, UserAuthority userAuthority,
                                 String queryId, String queryType, ConversationSession conversationSession, String errorCode,
                                 String errorDetail, long timestamp);

    /**
     * 更新反馈信息
     * @param queryId
     * @param feedbacks
     */
    void recordFeedback(String queryId, String subjectId, List<FeedbackDetailBean> feedbacks);
    /**
     * Stores the disambiguation choices the user confirmed for the record with this queryId.
     * recordMonitorQuery takes the same bean type when the record is first written.
     */
    void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeanList);

    /**
     * 记录查询监测数据
     *
     * @param queryId
     * @param resolvedDTO
     */
    void recordEmptyDataMonitorRecordIfNecessary(String queryId, AIChatResultDTO resolvedDTO, UserAuthority userAuthority);



    /**
     * Updates the error info of an existing monitor record for the user's authority.
     */
    void updateErrorMonitorRecord(String queryId, ConversationWebErrorInfoDTO errorInfo, UserAuthority userAuthority);
}

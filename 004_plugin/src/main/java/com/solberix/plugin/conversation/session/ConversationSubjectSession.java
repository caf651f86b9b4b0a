/*
 * Declares the per-conversation state that the conversation features read: chat session, subject
 * and user ids, the edit session, the word index and word frequency data, the schema, the
 * disambiguation and domain question lists, the round history and the last preview result.
 * FineWidgetExportService uses getSubjectId, getEditSession and getHistoryRoundByQueryId to
 * rebuild the context of an earlier round for an export.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordFrequencyBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordMatchResultBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.lic.VT4QA;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.type.WordType;

import java.util.List;
import java.util.Optional;

/**
 * session
 */
public interface ConversationSubjectSession {

    /**
     * Pairs with close, and SessionListener declares matching onOpened and onClose callbacks.
     */
    void open();


    void close();
    /**
     * session id
     */

    String getChatSessionId();

    /**
     * 获取编辑会话
     */
    EditSession getEditSession();


    /**
     * 会话构建时所在的主题域id
     */
    String getSubjectId();

    /**
     * Owner of the session, kept separate from getSubjectId and getChatSessionId.
     */
    String getUserId();

    /**
     * 对text进行的索引类型
     */
    WordIndexType getWordIndexType();

    /**
     * 是否建立索引
     */
    boolean getWordIndexSuccess();

    /**
     * Returns the WordFrequencyStatistician declared below, which reads and increments the field
     * and basic word counts.
     */
    WordFrequencyStatistician wordFrequencyStatistician();

    /**
     * 用于追踪本 session 中出现过的  semantic 、value 资源
     */
    SessionSubjectResourceTracker getResourceTracker();


    SubjectSchemaBean getSchemaBean();

    List<DisambiguationBean> getDisambiguationBeans();

    List<DomainQuestionBean> getDomainQuestionBeanList();

    String getConversationMode();

    /**
     * The only setter declared on this interface, so the conversation mode is the one setting that
     * can change after the session is built.
     */
    void setConversationMode(String conversationMode);

    List<AnalysisPlanTriggersBean> getAnalysisPlanTriggersBeanList();

    List<WordMatchResultBean> searchInSubjectWordIndex(String word);

    boolean isSchemaSessionCacheUsed();

    boolean isIndexSessionCacheUsed();


    /**
     * Each of the round lookups below returns Optional rather than null when there is no match.
     */
    Optional<String> getLastQueryId();

    List<HistoryRound> getHistoryRoundList();

    Optional<HistoryRound> getLastRound();

    /**
     * FineWidgetExportService turns an empty result into a RuntimeException that names the
     * queryId.
     */
    Optional<HistoryRound> getHistoryRoundByQueryId(String queryId);

    /**
     * 获取最后一次会话的数据
     */
    Optional<BIResult> getLastPreviewResult();


    /**
     * get FineReport pool
     */
    FineReportPool getFineReportPool();

    List<PreLoadFieldConfigDTO> getPreLoadFieldConfigDTOS();

    boolean hasFunctionPoint(VT4QA functionPoint);

    /**
     * 本次会话能否预测
     *
     * @return true开启预测，false关闭预测
     */
    boolean enablePredict();

    /**
     * Both callbacks receive the session itself, so a listener can read its ids and state on open
     * and on close.
     */
    interface SessionListener {
        void onOpened(ConversationSubjectSession subjectSession);

        void onClose(ConversationSubjectSession subjectSession);
    }


    /**
     * One query round of the conversation. FineConversationSessionHistoryRound implements it, and
     * its intention and widget lists can be reset after creation.
     */
    interface HistoryRound {
        String getQueryId();

        /**
         * Boxed Long. The export service formats it into the prefix of the download file name.
         */
        Long getQueryTimestamp();

        /**
         * The export service reads element 0 of this list and casts it to TableWidgetBean.
         */
        List<WidgetBean> getWidgetBeanList();

        QuerySentence getQuery();

        List<Intention> getIntentionList();

        String getModelId();
    }

    /**
     * Keeps word counts at two levels: per table and field within the subject, and for basic words
     * on their own.
     */
    interface WordFrequencyStatistician {

        // 每个主题域每个字段下的word频率
        List<SubjectWordFrequencyBean> getSubjectWordFrequencyList();

        /**
         * Empty when no frequency is recorded for that table, field, word and word type.
         */
        Optional<SubjectWordFrequencyBean> getSubjectWordFrequency(String tableId, String fieldName,
                                                                   String word, WordType type);

        /**
         * 更新主题域字段下的word频率
         */
        void incrementFieldWordFrequency(String tableId, String fieldName,
                                         String word, WordType wordType);

        /**
         * 更新基础词的频率
         */
        void incrementBasicWordFrequency(String word, WordType type);

    }


}

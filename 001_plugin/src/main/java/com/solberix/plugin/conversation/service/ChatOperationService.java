package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.SortTableRequestDTO;
import com.solberix.plugin.conversation.dto.chat.SortTableResultDTO;
import com.solberix.plugin.conversation.dto.session.SubjectSessionQueryDTO;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * 访谈获取api编写
 */
public interface ChatOperationService {


    /**
     * 排序
     *
     * @param chatId        需要被排序的数据聊天卡片id
     * @param userAuthority 用户
     * @param orderInfo     排序
     * @return {@link SortTableResultDTO}
     */
    SortTableResultDTO sort(String chatId, UserAuthority userAuthority, SortTableRequestDTO orderInfo);

    /**
     * 获取指定话题下该用户所有的query
     *
     * @param id userId
     */
    List<SubjectSessionQueryDTO> getSessionQuery(String id);

    /**
     * 将图表保存为报告
     *
     * @param handledChartIds 已经被复制好的图表Id
     * @param dashboardTitle     报告名称
     * @param parentTreeNode     父文件夹（文件夹id）
     * @return {@link String}
     */
    String saveAsReport(List<String> handledChartIds, String dashboardTitle, String parentTreeNode,
                        String userId, UserAuthority userAuthority, int clientWidth, int clientHeight, String sessionId);

    /**
     * 保存为主题
     *
     * @param tableName 表名称
     * @return {@link String}
     */
    String saveSubject(String chatId, String tableName, UserAuthority userAuthority,String folderId);

    /**
     * 获取分页数据
     *
     * @param sessionId  聊天卡片id
     * @param curPageNum 页码
     * @return {@link BIResult}
     */
    BIResult getPageData(String sessionId, String datasetCode, int curPageNum, @Nullable String orderField, UserAuthority userId);

    /**
     * 获得话题消歧词汇与含义
     *
     * @param subjectId 话题Id
     */
    void disambiguateSubject(String subjectId, UserAuthority userAuthority, String sessionId);

    /*
     * The members below are the ones the built chat operation service implements with the ai.base
     * model types; its callers reach them through this interface.
     */
    AIResolvedChartDTO changeChartType(ChartType chartType, String chatSessionId, String queryId, UserAuthority userAuthority, IntentionStatus intentionStatus, String chartId);

    List<AIResolvedChartDTO> modify(ChartType chartType, Intention modifiedIntention, String chatSessionId, UserAuthority userAuthority, String queryId, List<String> chartIds);

    AIResolvedChartDTO drillDown(String chatSessionId, String queryId, Intention intention, ChartType chartType, UserAuthority userAuthority);

    AIChatResultDTO clickAttributionAnalyse(String chatSessionId, String queryId, String query, Intention intention, UserAuthority userAuthority);

    void saveSentenceDisambiguation(UserAuthority userAuthority, String queryId, String confirmedSubjectId, QuerySentence querySentence, ConversationSession conversationSession);

    void saveWordDisambiguationList(UserAuthority userAuthority, String confirmedSubjectId, List<String> words, ConversationSession conversationSession);
}

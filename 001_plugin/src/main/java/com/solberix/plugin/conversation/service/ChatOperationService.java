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
     * @param chatSessionId        会话id
     * @param userAuthority 用户
     * @param sortTableRequestDTO     排序
     * @return {@link SortTableResultDTO}
     */
    SortTableResultDTO sort(String chatSessionId, UserAuthority userAuthority, SortTableRequestDTO sortTableRequestDTO);

    /**
     * 获取指定话题下该用户所有的query
     *
     * @param chatSessionId 会话id
     */
    List<SubjectSessionQueryDTO> getSessionQuery(String chatSessionId);

    /**
     * 将图表保存为报告
     *
     * @param queryIdList 要保存的问答id
     * @param chatSessionId     会话id
     * @param folderId     父文件夹（文件夹id）
     * @return {@link String}
     */
    String saveAsReport(List<String> queryIdList, String chatSessionId, String folderId,
                        String newSubjectName, UserAuthority userAuthority, int screenWidth, int screenHeight, String subjectId);

    /**
     * 保存为主题
     *
     * @param subjectName 主题名称
     * @return {@link String}
     */
    String saveSubject(String folderId, String subjectName, UserAuthority userAuthority,String chatSessionId);

    /**
     * 获取分页数据
     *
     * @param chatSessionId  会话id
     * @param pageNumber 页码
     * @return {@link BIResult}
     */
    BIResult getPageData(String chatSessionId, String queryId, int pageNumber, @Nullable String chartId, UserAuthority userAuthority);

    /**
     * 获得话题消歧词汇与含义
     *
     * @param queryId 问答id
     */
    void disambiguateSubject(String queryId, UserAuthority userAuthority, String chatSessionId);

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

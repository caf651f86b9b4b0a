package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.data.bean.BaseChatPageDataRequest;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.ApiChatResponseDTO;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;

/**
 * There are three reads of table-card data. getMatrixDataPaged runs the query and pages a large
 * result. getMatrixDataPageSlice serves a page from that earlier result without querying again.
 * getMatrixDataFull queries again and returns all rows at once.
 */
public interface ChartDataService {
    /**
     * 获取表格形式AI卡片的数据，如果结果集太大，会进行分页。
     *
     * @param chatSessionId     会话id
     * @param userAuthority     用户权限
     * @param aiChatResultDTO   原问答结果
     * @param conversationSession 当前session
     * @return {@link ApiChatResponseDTO}
     */
    ApiChatResponseDTO getMatrixDataPaged(String chatSessionId, UserAuthority userAuthority, AIChatResultDTO aiChatResultDTO, ConversationChatSession conversationSession);

    /**
     * 获取表格形式AI卡片的数据分页数据，返回一个分页间的切片数据，不需要后端再次执行查询。
     *
     * @param baseChatPageDataRequest 请求参数
     * @param chatSessionId 会话id
     * @param userAuthority 用户权限
     * @return {@link ApiChatResponseDTO}
     */
    ApiChatResponseDTO getMatrixDataPageSlice(BaseChatPageDataRequest baseChatPageDataRequest, String chatSessionId, UserAuthority userAuthority);

    /**
     * 获取表格形式AI卡片完整数据，这将执行一遍查询，并一次返回所有数据。
     *
     * @param chatSessionId       会话id
     * @param userAuthority       用户权限
     * @param conversationSession 当前session
     * @param subjectSessionInfo  当前主题信息
     * @param queryId             查询id
     * @return {@link ApiChatResponseDTO}
     */
    ApiChatResponseDTO getMatrixDataFull(String chatSessionId, UserAuthority userAuthority, ConversationChatSession conversationSession, ConversationSubjectSessionInfo subjectSessionInfo, String queryId);

}

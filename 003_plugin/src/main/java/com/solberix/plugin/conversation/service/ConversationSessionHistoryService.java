/*
 * Keeps the history of chat sessions: one history item per session, the query rounds recorded
 * under it, a snapshot of each round's results, and a per-query read status. Most writes are keyed
 * by sessionId together with queryId. updateHistoryQueryStatus and updateAnalysisReportSnapshot
 * take only the queryId, so a query id has to identify its round on its own. Several writes take
 * the live ConversationChatSession instead of a session id. Reads go from user to items, from
 * session id to query ids and round records, and from a session id plus a list of query ids to
 * round snapshots.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.conversation.bean.history.SessionHistoryItemRecordBean;
import com.solberix.plugin.conversation.bean.history.SessionHistoryRoundRecordBean;
import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionTabType;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.dto.history.SessionHistoryInfoDTO;
import com.solberix.plugin.conversation.dto.history.SessionHistoryItemsDTO;
import com.solberix.plugin.conversation.dto.history.SessionHistoryReadStatusDTO;
import com.solberix.plugin.conversation.dto.history.SessionHistoryRoundDTO;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.history.ConversationHistorySnapshot;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Deleting has three paths that reach different data. deleteHistoryItems removes the chosen
 * sessions and their records, and its flag decides whether the live session is closed as well.
 * checkAndDeleteHistoryItemsExceedLimit prunes against a limit for one user.
 * deleteHistoryReadStatusIfRead clears only read-status rows. Each error save pairs with a normal
 * save: saveHistorySnapshotError with saveHistorySnapshot, and
 * saveSessionContextAndHistoryResultError with saveSessionContextAndHistoryResult. The error saves
 * take an error code and message in place of results. Among the read-status methods, only
 * addOrUpdateHistoryReadStatus and getAllHistorySessionReadStatus take a userAuthority.
 * confirmHistoryReadStatus and deleteHistoryReadStatusIfRead work by session alone.
 */
public interface ConversationSessionHistoryService {

    // 获取某用户的历史会话项详情列表
    SessionHistoryItemsDTO getHistoryItemsInfoByUserId(UserAuthority userAuthority);

    // 获取单个历史会话项
    Optional<SessionHistoryItemRecordBean> getHistoryItem(String id);

    // 新增一个历史会话项
    void addDefaultSessionHistoryItem(ConversationChatSession session, UserAuthority userAuthority);

    // 修改历史会话项的信息(目前仅可修改名称)
    void updateHistoryItemInfo(List<SessionHistoryInfoDTO> infoDTOS, UserAuthority userAuthority);

    // 更新历史会话项的上下文
    void updateHistoryItemContext(ConversationChatSession session, String lastQueryId);

    // 批量删除历史会话项及查询记录
    void deleteHistoryItems(List<String> sessionIds, boolean needToCloseSession);

    // 检测并删除超过限制的会话项及查询记录
    void checkAndDeleteHistoryItemsExceedLimit(UserAuthority userAuthority);

    // 获取历史会话项下所有queryId
    List<String> getHistoryQueryIds(String sessionId);

    // 获取历史会话项下所有记录
    List<SessionHistoryRoundRecordBean> getAllHistoryRoundRecords(String sessionId);

    // 获取历史会话项下所有轮次的快照（由queryId区分，查询结果必须要按照时间顺序输出）
    List<SessionHistoryRoundDTO> getHistoryRoundSnapshots(String sessionId, List<String> queryIds);

    // 通过AI分析快照保存某轮历史查询记录到历史查询记录表中
    void saveHistorySnapshot(String sessionId, ConversationHistorySnapshot snapshot);

    // 发生异常时更新历史查询记录表和历史查询项状态
    void saveHistorySnapshotError(String sessionId, String queryId, String ttftErrorCode, String errorMsg);

    // 保存历史会话项中某轮查询的BIResult
    void persistHistoryBIResult(String sessionId, String queryId, List<AIResolvedChartDTO> charts);

    // 更新历史会话项的查询状态
    void updateHistoryQueryStatus(String queryId, QueryStatus queryStatus);

    // 更新归因页结果
    void updateAttributionTableSnapshot(String sessionId, String queryId, AttributionSortedTablesDTO attributionSortedTables, AttributionTabType tabType);
    /**
     * Decomposition counterpart of updateAttributionTableSnapshot. Unlike the table variant it
     * takes no AttributionTabType, so its result is written only by sessionId and queryId, without
     * a tab.
     */
    void updateAttributionDecompositionNodeSnapshot(String sessionId, String queryId, AttributionDecompositionNodeDTO decompositionNode);

    // 更新分析报告页结果
    void updateAnalysisReportSnapshot(String queryId, StreamReportBuffer streamReportBuffer, QueryStatus queryStatus);

    // 更新归因页结论
    void updateConclusionSnapshot(String sessionId, String queryId, ConclusionDTO conclusion);

    // 保存最新一轮历史会话项的上下文及最新的查询结果
    void saveSessionContextAndHistoryResult(ConversationChatSession session, String queryId, List<AIResolvedChartDTO> charts);

    // 保存前端点击确认的主体选歧后的查询记录
    void confirmSubjectDisambiguationSnapshot(String sessionId, String queryId);

    // 保存历史查询结果异常信息
    void saveSessionContextAndHistoryResultError(ConversationChatSession session, String queryId, String errorCode, String errorMsg);

    // 查询用户所有会话未读状态
    SessionHistoryReadStatusDTO getAllHistorySessionReadStatus(UserAuthority userAuthority);

    // 根据传入的未读状态枚举保存会话未读状态 queryId为空表示将此学习记录下的所有查询记录都标记为未读/已读
    void addOrUpdateHistoryReadStatus(String sessionId, String queryId,QueryStatus queryStatus, boolean isRead, UserAuthority userAuthority);

    // 前端确认AI生成完毕后更新会话状态和未读记录 queryId为空表示将此学习记录下的所有查询记录都确认完毕
    void confirmHistoryReadStatus(String sessionId, @Nullable String queryId);

    // 根据会话ID删除未读状态表中的部分数据
    void deleteHistoryReadStatusIfRead(String sessionId);

}

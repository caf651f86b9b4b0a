package com.solberix.plugin.conversation.repository;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.history.SessionHistoryItemRecordBean;

import java.util.List;
import java.util.Optional;

/**
 * Session list entries. Reads are scoped by UserAuthority, and a single item lookup returns empty
 * when the id is unknown. lastUpdateTime in getInactiveHistoryItemRecords is a number of days, not
 * a timestamp. The non-empty count is boxed and counts only sessions with queries. Bulk delete
 * also removes the query snapshots, while deleteHistoryItem takes one item id.
 */
public interface SessionHistoryRepo {

    /**
     * 根据user的权限信息，获取所有的历史记录
     *
     * @param userAuthority 用户权限信息
     * @return 所获取的所有历史记录信息
     */
    List<SessionHistoryItemRecordBean> getAllHistoryItemRecords(UserAuthority userAuthority);

    /**
     * 获取用户未收藏、非空的历史记录信息，按更新时间排序，最多 limit 条
     *
     * @param limit          返回的历史记录条数上限
     * @param userAuthority  用户权限
     * @return 所获取的所有历史记录信息
     */
    List<SessionHistoryItemRecordBean> getInactiveHistoryItemRecords(int limit, UserAuthority userAuthority);

    /**
     * 通过 sessionId 获取历史记录
     *
     * @param sessionId 会话 id
     * @return 所获取到的历史记录
     */
    Optional<SessionHistoryItemRecordBean> getHistoryItemRecord(String sessionId);

    /**
     * 获取当前用户创建的，queries不为空的历史对话记录的个数
     *
     * @param authority 用户授权信息
     * @return 当前用户创建的, queries不为空的历史对话记录的个数
     */
    Long countNonEmptyHistoryItemsByUserId(UserAuthority authority);

    /**
     * 添加历史记录
     *
     * @param sessionHistoryItemRecordBean 需要添加到历史记录的具体信息
     */
    void addHistoryItem(SessionHistoryItemRecordBean sessionHistoryItemRecordBean);

    /**
     * 更新历史记录的 title 和 updateTime
     *
     * @param sessionHistoryItemRecordBean 需要修改的具体信息
     */
    void updateHistoryItemInfo(SessionHistoryItemRecordBean sessionHistoryItemRecordBean);

    /**
     * 更新历史记录背景信息
     *
     * @param sessionHistoryItemRecordBean 需要更新的历史记录
     */
    void updateHistoryItemContext(SessionHistoryItemRecordBean sessionHistoryItemRecordBean);

    /**
     * 清理废弃会话 根据id去删掉所有废弃的
     */
    void deleteHistoryItemsAndQuerySnapshots(List<String> sessionIds);

    /**
     * 根据 sessionId 删除历史记录
     *
     * @param sessionId 会话 id
     */
    void deleteHistoryItem(String sessionId);
}

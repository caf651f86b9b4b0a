/*
 * Tracks whether each conversation session has been read. Records are listed per user authority or
 * fetched by session id, added or updated from a bean, and confirmed by session id. A record is
 * deleted only when its session has been read.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.history.SessionHistoryReadStatusRecordBean;

import java.util.List;

public interface SessionHistoryReadStatusRepo {
    /**
     * 获取所有会话的阅读状态记录
     *
     * @param userAuthority 用户权限
     * @return 会话的阅读状态记录列表
     */
    List<SessionHistoryReadStatusRecordBean> getAllHistoryReadStatusRecords(UserAuthority userAuthority);

    /**
     * 获取会话的阅读状态记录
     */
    SessionHistoryReadStatusRecordBean getHistoryReadStatusRecord(String sessionId);


    /**
     * 添加会话的阅读状态记录
     */
    void addOrUpdateHistoryReadStatusRecord(SessionHistoryReadStatusRecordBean recordBean);

    /**
     * 确认会话阅读状态
     */
    void confirmHistoryReadStatusRecord(String sessionId);


    /**
     * 删除会话的阅读状态记录 如果这条会话是被阅读的
     */
    void deleteSessionHistoryReadStatusIfRead(String sessionId);
}

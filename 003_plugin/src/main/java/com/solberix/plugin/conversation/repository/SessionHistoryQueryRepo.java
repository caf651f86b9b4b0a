/*
 * Keeps the per-round records of a conversation session, one per query. Rounds are read for a
 * whole session or for chosen query ids. Separate update methods write a round's response
 * snapshot, error, status, attribution and analysis report.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.history.SessionHistoryRoundRecordBean;

import java.util.List;

public interface SessionHistoryQueryRepo {

    List<SessionHistoryRoundRecordBean> getAllHistoryRoundRecords(String sessionId);


    List<SessionHistoryRoundRecordBean> getHistoryRoundRecordsByQueryIds(String sessionId, List<String> queryIds);

    /**
     * Returns only the query ids of the session, without the round records themselves.
     */
    List<String> getHistoryQueryIds(String sessionId);

    /**
     * 新增或修改问答的响应内容
     **/
    void addOrUpdateHistorySnapshot(SessionHistoryRoundRecordBean recordBean);

    /**
     * 新增或修改问答的错误信息
     *
     * @param recordBean 问答详情
     */
    void addOrUpdateHistorySnapError(SessionHistoryRoundRecordBean recordBean);


    /**
     * Status, attribution and analysis report each have their own write, so changing one field of
     * a round leaves the other snapshots alone.
     */
    void updateHistoryQueryStatus(SessionHistoryRoundRecordBean recordBean);

    void updateAttributionSnapshot(SessionHistoryRoundRecordBean recordBean);

    void updateAnalysisReportSnapshot(SessionHistoryRoundRecordBean recordBean);
}

package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;

import java.util.List;
import java.util.Set;

/**
 * Most lookups come in two forms: filtered by one query id, or by a set of query ids.
 */
public interface MonitorConfirmableWordRepo {
    List<MonitorConfirmableWordEntity> getMonitorDisambiguationRecords(String queryId);

    List<MonitorConfirmableWordEntity> getMonitorMissingWordRecords(String queryId);

    List<MonitorConfirmableWordEntity> getMonitorDisambiguationRecords(Set<String> queryIds);

    List<MonitorConfirmableWordEntity> getMonitorMissingWordRecords(Set<String> queryIds);

    List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecords(String queryId);

    List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecords(Set<String> queryIds);

    /**
     * Filters by both the subject ids and the user id in one call.
     */
    List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecordsBySubjectIdsAndUserId(List<String> subjectIds, String userId);

    /**
     * Records the given disambiguation choices against the rows of one query.
     */
    void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeans);

    void deleteConfirmRecords(List<DisambiguationBean> beans);
}

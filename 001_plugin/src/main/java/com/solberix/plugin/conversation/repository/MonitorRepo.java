/*
 * Declares storage operations for monitored queries. Query records and their counts are selected
 * by a MonitorQueryTemplateBean, and user id lookups are limited to given subject ids. It also
 * covers remark, error and confirm-field updates, feedback and missing-word saves, and deletes by
 * a single id or a list of ids. Several reads and saves come in pairs whose names split them by
 * whether associations are included.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorFeedbackRecordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorMissingWordRecordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;

import java.util.List;
import java.util.Set;

public interface MonitorRepo {

    List<MonitorQueryRecordBean> getAllQueryRecordsWithoutAssociations();

    List<MonitorQueryRecordBean> getQueryRecords(MonitorQueryTemplateBean queryTemplateBean);

    List<MonitorQueryRecordBean> getQueryRecordsWithoutAssociations(MonitorQueryTemplateBean queryTemplateBean);

    long getTotalCount(MonitorQueryTemplateBean queryTemplateBean);

    List<String> getAllSubjectIds();

    List<String> getSubjectIds(MonitorQueryTemplateBean queryTemplateBean);

    List<String> getDisambiguations(List<String> authorizedSubjectIds);

    List<String> getMissingWords(List<String> authorizedSubjectIds);

    List<String> getUserIds(List<String> subjectIds);

    /**
     * Uses the same subject id filter as getUserIds, with an added int limit.
     */
    List<String> getLimitRecordsUserIds(List<String> subjectIds, int limit);

    long countMonitorQueryRecord(MonitorQueryTemplateBean requestBean);

    long countMonitorDisambiguationRecord(MonitorQueryTemplateBean requestBean);

    long countMonitorFeedbackRecord(MonitorQueryTemplateBean requestBean);

    long countMonitorMissingWordRecord(MonitorQueryTemplateBean requestBean);

    void saveQueryRecordWithAssociations(MonitorQueryRecordBean queryRecordBean);

    void saveQueryRecordWithoutAssociations(MonitorQueryRecordBean queryRecordBean);

    void updateRemark(String id, String remark);

    /**
     * This is the only update that also takes a UserAuthority alongside the query id and the error
     * pair.
     */
    void updateError(String queryId, String errorCode, String error, UserAuthority userAuthority);

    /**
     * Takes the same arguments as MonitorConfirmableWordRepo.updateConfirmFields: one query id and
     * the disambiguation choices.
     */
    void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguations);

    void addOrUpdateFeedbackRecordWithoutAssociations(List<MonitorFeedbackRecordBean> records);

    void saveMissingWordRecordWithoutAssociations(MonitorMissingWordRecordBean missingWordRecordBean);

    void deleteQueryRecord(long id);

    /**
     * The single long argument is a time bound; the result holds query ids as strings.
     */
    Set<String> getQueryIdsBefore(long timestamp);

    /**
     * Batch form of deleteQueryRecord. Its ids are numeric long keys, not the string query ids
     * that getQueryIdsBefore returns.
     */
    void deleteQueryRecords(List<Long> ids);

    void deleteDisambiguationRecord(long id);

    void deleteDisambiguationRecords(List<Long> ids);

    void updateQueryRecord(MonitorQueryRecordBean queryRecordBean);
}

/*
 * Declares storage for monitor query records and their disambiguation, feedback and missing-word
 * records. Query records can be read with or without their associations, filtered by a
 * MonitorQueryTemplateBean. The same template drives a separate count for each record kind. Writes
 * save or update records, patch the remark, error or confirm fields of one query addressed by its
 * String query id, and delete records by long id one at a time or in lists. getQueryIdsBefore
 * gives String ids for records older than a long timestamp.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorDisambiguationRecordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorFeedbackRecordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorMissingWordRecordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;

import java.util.List;
import java.util.Set;

public interface MonitorRepo {

    List<MonitorDisambiguationRecordBean> getDisambiguationRecords(long queryRecordId);

    /**
     * Takes no filter, so it returns every query record; the template-based methods below narrow
     * the set.
     */
    List<MonitorQueryRecordBean> getAllQueryRecordsWithoutAssociations();

    List<MonitorQueryRecordBean> getQueryRecords(MonitorQueryTemplateBean queryTemplateBean);

    List<MonitorQueryRecordBean> getQueryRecordsWithoutAssociations(MonitorQueryTemplateBean queryTemplateBean);

    long getTotalCount(MonitorQueryTemplateBean monitorQueryTemplateBean);

    List<String> getAllSubjectIds();

    /**
     * These three lookups take the authorized subject ids. The delete methods below take Long ids.
     */
    List<String> getDisambiguations(List<String> authorizedSubjectIds);

    List<String> getMissingWords(List<String> authorizedSubjectIds);

    List<String> getUserIds(List<String> authorizedSubjectIds);

    long countMonitorQueryRecord(MonitorQueryTemplateBean queryTemplateBean);

    long countMonitorDisambiguationRecord(MonitorQueryTemplateBean queryTemplateBean);

    long countMonitorFeedbackRecord(MonitorQueryTemplateBean queryTemplateBean);

    long countMonitorMissingWordRecord(MonitorQueryTemplateBean queryTemplateBean);

    void saveQueryRecordWithAssociations(MonitorQueryRecordBean monitorQueryRecordBean);

    void saveQueryRecordWithoutAssociations(MonitorQueryRecordBean monitorQueryRecordBean);

    void saveDisambiguationRecordWithoutAssociations(MonitorDisambiguationRecordBean monitorDisambiguationRecordBean);

    void updateRemark(String queryId, String remark);

    void updateError(String queryId, String error, String detail);

    /**
     * Same signature as MonitorConfirmableWordRepo.updateConfirmFields: a String query id and the
     * disambiguation beans to apply.
     */
    void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeans);

    /**
     * Takes a list of records, in the same batch shape as
     * MonitorFeedbackRepo.addOrUpdateFeedbacks.
     */
    void addOrUpdateFeedbackRecordWithoutAssociations(List<MonitorFeedbackRecordBean> feedbackRecords);

    void saveMissingWordRecordWithoutAssociations(MonitorMissingWordRecordBean missingWordRecordBean);

    void deleteQueryRecord(long queryId);

    Set<String> getQueryIdsBefore(long timestamp);

    /**
     * List counterpart of deleteQueryRecord, taking long ids rather than the String ids that
     * getQueryIdsBefore returns.
     */
    void deleteQueryRecords(List<Long> queryIds);

    void deleteDisambiguationRecord(long queryId);

    /**
     * List counterpart of deleteDisambiguationRecord.
     */
    void deleteDisambiguationRecords(List<Long> queryIds);

    void updateQueryRecord(MonitorQueryRecordBean monitorQueryRecordBean);

    void updateDisambiguationRecord(MonitorDisambiguationRecordBean disambiguationRecordBean);
}

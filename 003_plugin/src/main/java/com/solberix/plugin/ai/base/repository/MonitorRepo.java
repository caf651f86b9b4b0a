/*
 * Defines storage operations for monitor records. It reads query records in full or by a template,
 * counts query, disambiguation, feedback and missing-word records, saves or updates query records
 * with or without associations, and looks up query ids older than a timestamp. It also deletes
 * records by id.
 */
package com.solberix.plugin.ai.base.repository;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorFeedbackRecordBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorMissingWordRecordBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;

import java.util.List;
import java.util.Set;

public interface MonitorRepo {


    List<MonitorQueryRecordBean> getAllQueryRecordsWithoutAssociations();

    List<MonitorQueryRecordBean> getQueryRecords(MonitorQueryTemplateBean queryTemplate);

    List<MonitorQueryRecordBean> getQueryRecordsWithoutAssociations(MonitorQueryTemplateBean queryTemplate);

    long getTotalCount(MonitorQueryTemplateBean queryTemplate);

    /**
     * getAllSubjectIds takes no filter, while getSubjectIds narrows the result with the same
     * template used for query records.
     */
    List<String> getAllSubjectIds();

    List<String> getSubjectIds(MonitorQueryTemplateBean queryTemplate);

    /**
     * These lookups take authorized subject ids, while the update methods below take a query id.
     */
    List<String> getDisambiguations(List<String> authorizedSubjectIds);

    List<String> getMissingWords(List<String> authorizedSubjectIds);

    List<String> getUserIds(List<String> authorizedSubjectIds);

    List<String> getLimitRecordsUserIds(List<String> authorizedSubjectIds, int limit);


    /**
     * Each count method takes the same MonitorQueryTemplateBean filter as getQueryRecords and
     * returns a long.
     */
    long countMonitorQueryRecord(MonitorQueryTemplateBean queryTemplate);

    long countMonitorDisambiguationRecord(MonitorQueryTemplateBean queryTemplate);

    long countMonitorFeedbackRecord(MonitorQueryTemplateBean queryTemplate);

    long countMonitorMissingWordRecord(MonitorQueryTemplateBean queryTemplate);

    void saveQueryRecordWithAssociations(MonitorQueryRecordBean queryRecord);

    void updateQueryRecordWithAssociations(MonitorQueryRecordBean queryRecord);

    void saveQueryRecordWithoutAssociations(MonitorQueryRecordBean queryRecord);

    void updateRemark(String queryId, String remark);

    /**
     * Unlike the other updates keyed by query id, updateError also receives the caller's
     * UserAuthority.
     */
    void updateError(String queryId, String originError, String errorDetail, UserAuthority userAuthority);

    /**
     * Takes the full list of DisambiguationBean for one query id rather than a single entry.
     */
    void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeanList);

    /**
     * Takes a list, so one call can add or update several feedback records.
     */
    void addOrUpdateFeedbackRecordWithoutAssociations(List<MonitorFeedbackRecordBean> feedbackRecord);

    void saveMissingWordRecordWithoutAssociations(MonitorMissingWordRecordBean missingWordRecordBean);

    /**
     * Time bounds and query ids are longs, yet getQueryIdsBefore returns string ids; convert
     * types when chaining a lookup into a delete.
     */
    void deleteQueryRecord(long queryId);

    /**
     * Returns a Set, so each id comes back at most once.
     */
    Set<String> getQueryIdsBefore(long timestamp);

    void deleteQueryRecords(List<Long> queryIds);

    void deleteDisambiguationRecord(long id);

    void deleteDisambiguationRecords(List<Long> queryIds);

    void updateQueryRecord(MonitorQueryRecordBean queryRecord);
}

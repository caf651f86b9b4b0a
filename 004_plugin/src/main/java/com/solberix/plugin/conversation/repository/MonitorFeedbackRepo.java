/*
 * Declares feedback record storage: adding or updating a list of records, and reading the records
 * for a set of query ids.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.monitor.record.MonitorFeedbackRecordBean;

import java.util.List;
import java.util.Set;

public interface MonitorFeedbackRepo {
    void addOrUpdateFeedbacks(List<MonitorFeedbackRecordBean> feedbackRecordBeans);

    List<MonitorFeedbackRecordBean> getFeedbackRecords(Set<String> queryIds);
}

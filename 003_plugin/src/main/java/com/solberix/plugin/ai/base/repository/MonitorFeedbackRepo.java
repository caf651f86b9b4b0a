package com.solberix.plugin.ai.base.repository;

import com.solberix.plugin.ai.base.monitor.record.MonitorFeedbackRecordBean;

import java.util.List;
import java.util.Set;

public interface MonitorFeedbackRepo {

  void addOrUpdateFeedbacks(List<MonitorFeedbackRecordBean> feedbackRecordBeans);

  /**
   * Feedback is looked up by query id, passed as a set so each id appears once.
   */
  List<MonitorFeedbackRecordBean> getFeedbackRecords(Set<String> queryIds);
}

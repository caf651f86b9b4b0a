/*
 * Defines lookups, saves and deletes of SubjectUserCountBean records keyed by subject id and user
 * id; findBySubjectIdAndUserId returns a single bean rather than a list.
 */
package com.solberix.plugin.ai.base.repository;

import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;

import java.util.List;

public interface SubjectUserCountRepo {

    List<SubjectUserCountBean> findBySubjectId(String subjectId);

    List<SubjectUserCountBean> findByUserIdAnSubjectIds(String userId, List<String> subjectIds);

    SubjectUserCountBean findBySubjectIdAndUserId(String subjectId, String userId);

    void save(SubjectUserCountBean subjectUserCountBean);

    void deleteBySubjectIdAndUserId(String subjectId, String userId);
}

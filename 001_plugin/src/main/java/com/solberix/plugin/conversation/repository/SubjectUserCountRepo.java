/*
 * Declares storage for count beans per subject and user: lookups by subject, by one user across
 * subjects, or by the exact pair, plus save and delete by that pair.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;

import java.util.List;

public interface SubjectUserCountRepo {
    List<SubjectUserCountBean> findBySubjectId(String subjectId);

    List<SubjectUserCountBean> findByUserIdAnSubjectIds(String userId, List<String> subjectIds);

    SubjectUserCountBean findBySubjectIdAndUserId(String subjectId, String userId);

    void save(SubjectUserCountBean subjectUserCount);

    void deleteBySubjectIdAndUserId(String subjectId, String userId);
}

/*
 * Declares storage for word and sentence disambiguation beans, scoped by subject id and user id.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;

import java.util.List;

public interface SubjectDisambiguationRepo {
    /**
     * Both find-by-user methods take one user and several subjects, and both saves take lists.
     */
    List<SubjectWordDisambiguationBean> findWordDisambiguationByUserIdAndSubjectIds(String userId, List<String> subjectIds);

    List<SubjectSentenceDisambiguationBean> findSentenceDisambiguationByUserIdAndSubjectIds(String userId, List<String> subjectIds);

    List<SubjectWordDisambiguationBean> findBySubjectId(String subjectId);

    List<SubjectWordDisambiguationBean> findBySubjectIdAndUserId(String subjectId, String userId);

    void saveWordDisambiguationList(List<SubjectWordDisambiguationBean> subjectWordDisambiguationBean);

    void saveSentenceDisambiguationList(List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguation);

    /**
     * Deletes take one subject and one user pair, with no separate word and sentence variants.
     */
    void deleteBySubjectIdAndUserId(String subjectId, String userId);
}

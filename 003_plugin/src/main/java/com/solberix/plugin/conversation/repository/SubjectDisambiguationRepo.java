/*
 * Stores disambiguation choices per subject and user at two levels: single words and whole
 * sentences. Both levels can be read for one user across several subjects. Word choices can also
 * be read for a subject as a whole or for one user in it.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;

import java.util.List;

public interface SubjectDisambiguationRepo {


    /**
     * Takes one user and a list of subjects, so a single call covers every subject the user works
     * in.
     */
    List<SubjectWordDisambiguationBean> findWordDisambiguationByUserIdAndSubjectIds(String userId, List<String> subjectIds);

    List<SubjectSentenceDisambiguationBean> findSentenceDisambiguationByUserIdAndSubjectIds(String userId, List<String> subjectIds);

    /**
     * 根据主题 id 获取该主题下的词歧义信息
     */
    List<SubjectWordDisambiguationBean> findBySubjectId(String subjectId);


    /**
     * 根据主题 id 和 用户 id 获取该主题下的词歧义信息。
     */
    List<SubjectWordDisambiguationBean> findBySubjectIdAndUserId(String subjectId, String userId);

    /**
     * 保存词歧义列表
     */
    void saveWordDisambiguationList(List<SubjectWordDisambiguationBean> subjectWordDisambiguationList);


    /**
     * Saves only the given beans, with no user or subject scope.
     */
    void saveSentenceDisambiguationList(List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans);

    /**
     * Overload scoped by user and subject ids, unlike the list-only save above, which takes the
     * beans alone.
     */
    void saveSentenceDisambiguationList(String userId, List<String> subjectIds, List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans);

    /**
     * 根据主题 id 和用户id 删除词歧义。
     */
    void deleteBySubjectIdAndUserId(String subjectId, String userId);

    /**
     * Deletes by the given sentence beans, not by subject and user as the word delete above does.
     */
    void deleteSubjectSentenceDisambiguationBean(List<SubjectSentenceDisambiguationBean> sentenceDisambiguationBeans);
}

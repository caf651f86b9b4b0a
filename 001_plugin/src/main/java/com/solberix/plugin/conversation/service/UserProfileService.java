package com.solberix.plugin.conversation.service;

import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;

import java.util.List;

/**
 * user profile service
 */
public interface UserProfileService {

    /**
     * availableSubjectIds holds plain strings, and subjectSchemaBeanList holds schema beans. Both
     * are passed for the one session.
     */
    ConversationSessionUserProfileBean buildSessionUserProfile(String userId, List<String> availableSubjectIds, List<SubjectSchemaBean> subjectSchemaBeanList);

    /**
     * Both per-user lookups take a user id and a list of subject ids, and each returns a list.
     */
    List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans(String userId, List<String> subjectIds);

    List<SubjectUserCountBean> getSubjectChatCount(String userId, List<String> subjectIds);
}

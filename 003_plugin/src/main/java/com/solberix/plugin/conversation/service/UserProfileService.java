/*
 * Declares per-user operations over a list of subject ids: building a session's user profile from
 * the subjects' schemas, fetching word disambiguation beans, and fetching chat counts per subject.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;

import java.util.List;

/**
 * AI助手用户画像数据接口
 */
public interface UserProfileService {

    /**
     * 构建会话的用户画像数据
     * @param userId 用户ID
     * @param subjectIds 主题ID列表
     * @return 用户画像Bean
     */
    ConversationSessionUserProfileBean buildSessionUserProfile(String userId, List<String> subjectIds, List<SubjectSchemaBean> subjectSchemaBeanList);

    /**
     * Both lookups are keyed by the same user id and subject id list that buildSessionUserProfile
     * takes.
     */
    List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans(String userId, List<String> subjectIds);
    List<SubjectUserCountBean> getSubjectChatCount(String userId, List<String> subjectIds);
}

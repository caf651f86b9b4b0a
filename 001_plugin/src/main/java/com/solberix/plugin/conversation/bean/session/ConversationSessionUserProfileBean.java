/*
 * Per-user profile: subject chat counts plus three kinds of disambiguation records. @Data on
 * all-final fields gives a constructor taking all five values and no setters. The add and put
 * methods change the passed collections in place, so callers must pass mutable, non-null
 * collections or get an exception.
 */
package com.solberix.plugin.conversation.bean.session;

import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data

public class ConversationSessionUserProfileBean {
    private final String userId;
    private final List<SubjectUserCountBean> subjectChatCount;
    /**
     * 用户澄清query->subject的map
     */
    private final Map<String, String> disambiguatedQuery2SubjectMap;
    /**
     * 模糊词 -> subjectId 的消歧记录
     */
    private final List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans;
    private final List<DisambiguationBean> disambiguationBeans;

    public void addSubjectWordDisambiguationBeans(SubjectWordDisambiguationBean subjectWordAmbiguity) {
        this.subjectWordDisambiguationBeans.add(subjectWordAmbiguity);
    }
    public void addDisambiguationBeans(DisambiguationBean disambiguationBean) {
        this.disambiguationBeans.add(disambiguationBean);
    }
    /**
     * A repeated query replaces its earlier subject, as Map.put does.
     */
    public void putDisambiguatedQuery2SubjectMap(String query, String subject) {
        this.disambiguatedQuery2SubjectMap.put(query, subject);
    }
}

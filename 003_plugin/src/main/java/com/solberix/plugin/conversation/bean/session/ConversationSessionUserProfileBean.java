/*
 * Lightweight per-user profile that collects chat counts per subject, query-to-subject mappings
 * and disambiguation choices. Lombok turns the final fields into required constructor arguments.
 * The add and put methods below write into the collections handed to that constructor, so the
 * caller must pass mutable ones.
 */
package com.solberix.plugin.conversation.bean.session;

import com.solberix.plugin.ai.base.monitor.record.SubjectUserCountBean;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 轻量化的Bean
 */
@Data
public class ConversationSessionUserProfileBean {

    /**
     * 用户ID
     */
    private final String userId;

    /**
     * 主题查询，各个主题的次数
     */
    private final List<SubjectUserCountBean> subjectChatCount;

    /**
     * 消歧后的Query -》 主题ID
     */
    private final Map<String, String> disambiguatedQuery2SubjectMap;

    /**
     * 各个字段的选择
     */
    private final List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans;

    /**
     * {@link #subjectWordDisambiguationBeans} 的细颗粒化
     */
    private final List<DisambiguationBean> disambiguationBeans;

    /**
     * Appends to the list given at construction. An unmodifiable list there makes this throw
     * UnsupportedOperationException.
     */
    public void addSubjectWordDisambiguationBeans(SubjectWordDisambiguationBean subjectWordAmbiguity) {
        this.subjectWordDisambiguationBeans.add(subjectWordAmbiguity);
    }

    public void addDisambiguationBeans(DisambiguationBean disambiguationBean) {
        this.disambiguationBeans.add(disambiguationBean);
    }

    /**
     * An existing entry for the same query is replaced, as Map.put does.
     */
    public void putDisambiguatedQuery2SubjectMap(String query,String subject){
        this.disambiguatedQuery2SubjectMap.put(query,subject);
    }

}

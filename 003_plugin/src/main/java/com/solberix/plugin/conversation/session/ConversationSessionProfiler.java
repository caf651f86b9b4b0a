/*
 * Holds per-session profile settings: whether prediction is on, whether the session is a preload,
 * the analysis plan triggers and the user's profile bean. Most methods read or edit the profile
 * bean's word disambiguations and its query-to-subject map, and they do nothing or return empty
 * results when no bean is set. Function-point checks combine the license status with the
 * function's own support flag and are cached per function.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.plugin.ai.base.session.SessionProfiler;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.lic.LicenseStatus;
import com.solberix.plugin.conversation.lic.VT4QA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ConversationSessionProfiler implements SessionProfiler {

    private ConversationSessionUserProfileBean userProfileBean;
    private final boolean enablePredict;
    private final List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList;
    private final boolean isPreload;
    /**
     * A cache of hasFunctionPoint results. After the first lookup, an entry is never recomputed.
     */
    private final Map<VT4QA, Boolean> functionPoint = new HashMap<>();

    public ConversationSessionProfiler(ConversationSessionUserProfileBean userProfileBean,
                                       boolean enablePredict,
                                       List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList,
                                       boolean isPreload) {
        this.userProfileBean = userProfileBean;
        this.enablePredict = enablePredict;
        // Null triggers are stored as an empty list, so the getter never returns null.
        this.analysisPlanTriggersBeanList = analysisPlanTriggersBeanList != null ? analysisPlanTriggersBeanList : new ArrayList<>();
        this.isPreload = isPreload;
    }

    public boolean enablePredict() {
        return enablePredict;
    }

    public List<DisambiguationBean> getDisambiguationBeans() {
        if (this.userProfileBean == null) {
            return new ArrayList<>();
        }
        // Returns a copy, so callers must use addDisambiguation or the clean methods to change the
        // stored beans.
        return new ArrayList<>(this.userProfileBean.getDisambiguationBeans());
    }

    public void addDisambiguation(List<DisambiguationBean> disambiguationBeanList) {
        if (this.userProfileBean == null || disambiguationBeanList == null) {
            return;
        }
        this.userProfileBean.getDisambiguationBeans().addAll(disambiguationBeanList);
    }

    public void cleanDisambiguation(List<DisambiguationBean> toDeleteDisambiguationBeanList) {
        if (this.userProfileBean == null || toDeleteDisambiguationBeanList == null) {
            return;
        }
        Set<String> wordSet = toDeleteDisambiguationBeanList.stream()
                .map(DisambiguationBean::getWord)
                .collect(Collectors.toSet());
        // Matching uses the word only. For example, deleting a bean with word "sales" removes
        // every stored bean with that word, whatever its other fields hold. Stored beans with a
        // null word are always kept.
        this.userProfileBean.getDisambiguationBeans().removeIf(bean -> bean.getWord() != null && wordSet.contains(bean.getWord()));
    }

    public void clearDisambiguation() {
        if (this.userProfileBean == null) {
            return;
        }
        this.userProfileBean.getDisambiguationBeans().clear();
    }

    public Map<String, String> getSubjectDisambiguationBeans() {
        if (this.userProfileBean == null) {
            return new HashMap<>();
        }
        // Unlike getDisambiguationBeans, this returns the bean's own map, so changes made by the
        // caller write through to the profile.
        return this.userProfileBean.getDisambiguatedQuery2SubjectMap();
    }

    public void cleanSubjectDisambiguation(List<SubjectSentenceDisambiguationBean> toDeleteSubjectSentenceDisambiguationBeanList) {
        if (this.userProfileBean == null) {
            return;
        }

        // This method requires a non-null list. Entries are removed when their query key equals
        // one of the given sentences.
        Set<String> sentenceSet = toDeleteSubjectSentenceDisambiguationBeanList.stream()
                .map(SubjectSentenceDisambiguationBean::getSentence)
                .collect(Collectors.toSet());

        this.userProfileBean.getDisambiguatedQuery2SubjectMap().entrySet().removeIf(
                entry -> sentenceSet.contains(entry.getKey())
        );
    }

    public void clearSubjectDisambiguation() {
        if (this.userProfileBean == null) {
            return;
        }
        this.userProfileBean.getDisambiguatedQuery2SubjectMap().clear();
    }

    @Override
    public boolean hasFunctionPoint(VT4QA function) {
        // The first call for a function stores the result. For example, if the license is not
        // expired and the function is supported, true is cached, and later calls return true even
        // if the license later expires. The map is a plain HashMap.
        return this.functionPoint
                .computeIfAbsent(function, e -> VT4QA.getLicenseStatus() != LicenseStatus.EXPIRED && function.isSupport());
    }

    public ConversationSessionUserProfileBean getUserProfileBean() {
        return userProfileBean;
    }

    public boolean isEnablePredict() {
        return enablePredict;
    }

    public List<AnalysisPlanTriggersBean> getAnalysisPlanTriggersBeanList() {
        return analysisPlanTriggersBeanList;
    }

    public boolean isPreload() {
        return isPreload;
    }

    public Map<VT4QA, Boolean> getFunctionPoint() {
        return functionPoint;
    }

    public void setUserProfileBean(ConversationSessionUserProfileBean userProfileBean) {
        this.userProfileBean = userProfileBean;
    }
}

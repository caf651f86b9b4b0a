/*
 * Reads and writes business rules, each tied to a subject, a range type and, for single-user
 * rules, a user. Lookups filter by subject, user, range type and business type. Writes replace a
 * subject's configuration, add rules, update them by rule id and user id, or delete them by id or
 * by subject and range type.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.type.BusinessType;
import com.solberix.plugin.conversation.type.RangeType;

import java.util.List;
import java.util.Set;

public interface BusinessRuleRepo {

    /**
     * Returned as a set, so each subject id appears once even when it has several rules of that
     * range type.
     */
    Set<String> getAllSubjectIdsByRangeType(RangeType rangeType);


    List<BusinessRuleBean> getBusinessRulesBySubjectId(String subjectId);

    List<BusinessRuleBean> getGlobalBusinessRules();

    List<BusinessRuleBean> getBusinessRulesByUserId(String userId);

    List<BusinessRuleBean> getBusinessRulesByRangeType(RangeType rangeType);

    /**
     * 公用方法根据主题id和BusinessType 获取所有的规则 包括全局 所有 单用户共三种
     */
    List<BusinessRuleBean> getBusinessRulesBySubjectIdAndBusinessTypes(String subjectId, List<BusinessType> businessTypes);


    /**
     * 获取主题下所有的 所有人不区分
     */
    List<BusinessRuleBean> getRangeTypeAllBusinessRules(String subjectId, List<BusinessType> businessTypes);

    /**
     * 获取主题下所有的 当前用户的
     */
    List<BusinessRuleBean> getRangeTypeSingleBusinessRules(String subjectId, List<BusinessType> businessTypes, String userId);


    int getForceBusinessRuleCount(String subjectId);


    /**
     * Takes the whole rule list of one subject at a time, unlike `addBusinessRules`, which takes
     * rules without a subject argument.
     */
    void configBusinessRule(String subjectId, List<BusinessRuleBean> businessRules);

    void updateBusinessRuleAccordingRuleIdAndUserId(List<BusinessRuleBean> businessRules);

    void addBusinessRules(List<BusinessRuleBean> businessRules);

    void deleteSingleRangeTypeBusinessRules(List<String> ids);

    /**
     * Removes every rule of one range type under a subject, while the id-based delete above
     * removes only the listed single-range rules.
     */
    void deleteBusinessRulesBySubjectIdAndRangeType(String subjectId, RangeType rangeType);
}

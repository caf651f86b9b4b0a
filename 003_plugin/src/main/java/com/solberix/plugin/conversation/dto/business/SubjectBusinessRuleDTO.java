/*
 * Converts business rules between the persisted bean form and this transport form. fromBean copies
 * the bean's fields one to one, while toBean rebuilds a bean and must be given the owning subject
 * id, because this DTO has no field for it. Lombok supplies accessors and both constructors.
 */
package com.solberix.plugin.conversation.dto.business;

import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.type.BusinessType;
import com.solberix.plugin.conversation.type.EffectRule;
import com.solberix.plugin.conversation.type.RangeType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubjectBusinessRuleDTO {

    private String ruleId;
    private BusinessType businessType;
    private String description;
    private RangeType rangeType;
    private List<String> keywords;
    private Boolean global;
    private String userId;
    private EffectRule effectRule;

    /**
     * The bean's subject id is not carried over, so a round trip through toBean depends on the
     * caller passing the right subject id back in.
     */
    public static SubjectBusinessRuleDTO fromBean(BusinessRuleBean businessRuleBean){
        return new SubjectBusinessRuleDTO(
                businessRuleBean.getRuleId(),
                businessRuleBean.getBusinessType(),
                businessRuleBean.getDescription(),
                businessRuleBean.getRangeType(),
                businessRuleBean.getKeywords(),
                businessRuleBean.getGlobal(),
                businessRuleBean.getUserId(),
                businessRuleBean.getEffectRule()
        );
    }

    /**
     * Arguments follow the bean constructor's positional order, with subjectId inserted second. A
     * null effectRule is stored as EffectRule.SMART, so beans built here never carry a null effect
     * rule.
     */
    public BusinessRuleBean toBean(String subjectId) {
        return new BusinessRuleBean(
                ruleId,
                subjectId,
                businessType,
                description,
                rangeType,
                keywords,
                global,
                userId,
                effectRule==null? EffectRule.SMART: effectRule
        );
    }
}

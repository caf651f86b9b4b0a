/*
 * Carries a submitted disambiguation form as a list of per-subject clarification entries; Lombok
 * builds equals, hashCode and toString from that list, so two forms with equal lists compare
 * equal.
 */
package com.solberix.plugin.conversation.dto.task;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

/**
 * 课题消歧提交表单
 *
 */
@EqualsAndHashCode
@ToString
public class DisambiguationForm {

    /**
     * 课题细分消歧列表
     */
    private List<IntentClarificationSubjectFormDTO> subjectClarifications;

    public List<IntentClarificationSubjectFormDTO> getSubjectClarifications() {
        return subjectClarifications;
    }

    /**
     * Stores the caller's list reference as given, with no copy or null check, so later changes to
     * that list show through the getter.
     */
    public void setSubjectClarifications(List<IntentClarificationSubjectFormDTO> subjectClarifications) {
        this.subjectClarifications = subjectClarifications;
    }
}

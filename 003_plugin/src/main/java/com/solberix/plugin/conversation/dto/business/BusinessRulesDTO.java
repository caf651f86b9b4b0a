/*
 * Data holder that groups a subject's business rules with its tags, id and name; Lombok generates
 * accessors, equals/hashCode and both constructors.
 */
package com.solberix.plugin.conversation.dto.business;

import com.solberix.plugin.conversation.dto.datatag.TagNameDTO;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BusinessRulesDTO {
    private List<SubjectBusinessRuleDTO> businessRules;
    private List<TagNameDTO> tags;
    private String subjectId;

    private String subjectName;

    /**
     * Builds an instance with no tags and an empty subject name, so callers needing only rules and
     * an id avoid passing placeholders.
     */
    public static BusinessRulesDTO getSimpleBusinessRulesDTO(List<SubjectBusinessRuleDTO> subjectBusinessRuleDTOList,String subjectId){
        return new BusinessRulesDTO(subjectBusinessRuleDTOList, Collections.emptyList(), subjectId,"");
    }
}

/*
 * Describes a report skill template by id, name and description, together with its content prompt;
 * Lombok supplies the builder and the constructors.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportSkillTemplateDTO {
    private String templateId;
    private String templateName;
    private String templateDescription;
    private String contentPrompt;
}

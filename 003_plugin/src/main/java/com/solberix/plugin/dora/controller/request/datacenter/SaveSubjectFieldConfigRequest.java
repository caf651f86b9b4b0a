/*
 * Carries a subject ID together with the field configuration to save for that subject.
 */
package com.solberix.plugin.dora.controller.request.datacenter;

import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;

import lombok.Data;

@Data
public class SaveSubjectFieldConfigRequest {
    private String subjectId;
    private PreLoadFieldConfigDTO fieldConfig;
}

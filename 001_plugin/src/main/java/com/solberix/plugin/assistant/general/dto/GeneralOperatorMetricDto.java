/*
 * Extends the conversation operator metric DTO with one field for document-generation parameters.
 */
package com.solberix.plugin.assistant.general.dto;

import com.solberix.plugin.conversation.dto.ConversationOperatorMetricDTO;
import lombok.Data;

/**
 * <p>
 * 操作指标类
 * </p>
 */
@Data
public class GeneralOperatorMetricDto extends ConversationOperatorMetricDTO {
    /**
     * Defaults to the string "undefined", not null.
     */
    private String docGenerateParams = "undefined";
}

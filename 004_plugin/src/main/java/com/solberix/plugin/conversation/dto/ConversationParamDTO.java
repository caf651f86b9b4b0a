package com.solberix.plugin.conversation.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parameter configured on a subject: its key, the fields it applies to and its aliases. The
 * boxed global flag may be null.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConversationParamDTO {
    private String key;
    private List<FieldDTO> fields;
    private List<String> alias;

    /**
     * 是否全局有效
     */
    private Boolean global;

    public ConversationParamDTO(String key, List<FieldDTO> fields, List<String> alias) {
        this.key = key;
        this.fields = fields;
        this.alias = alias;
    }

    /**
     * A field the parameter applies to. Table, name and model are filled from the subject schema
     * by the field id.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class FieldDTO {
        private String fieldId;
        private String tableId;
        private String fieldName;
        private String modelId;
    }
}

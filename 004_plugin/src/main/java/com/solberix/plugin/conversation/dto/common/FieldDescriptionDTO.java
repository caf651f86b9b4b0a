package com.solberix.plugin.conversation.dto.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The description of one field, keyed by field id. The description stays null when the field has
 * none.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FieldDescriptionDTO {
    private String fieldId;
    private String description;
}

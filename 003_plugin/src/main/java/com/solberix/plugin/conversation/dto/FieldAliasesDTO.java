/*
 * Holds aliases for a field id and transferName, plus a nullable Boolean global flag. Constructor
 * arguments follow field order.
 */
package com.solberix.plugin.conversation.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class FieldAliasesDTO {
    private String fieldId;
    private String transferName;
    private List<String> aliases;

    /**
     * 是否全局有效
     */
    private Boolean global;

}

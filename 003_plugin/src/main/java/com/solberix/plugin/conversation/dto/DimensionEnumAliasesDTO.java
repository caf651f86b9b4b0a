/*
 * Holds aliases for one dimensionEnum value of a field. The all-args constructor takes fieldId,
 * transferName, dimensionEnum, enumAliases and global, in that order.
 */
package com.solberix.plugin.conversation.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DimensionEnumAliasesDTO {
    private String fieldId;
    private String transferName;
    private String dimensionEnum;
    private List<String> enumAliases;

    /**
     * 是否全局有效
     */
    private Boolean global;

}

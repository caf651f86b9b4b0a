/*
 * Carries the aliases for one enumeration value of a field, along with the field id and its owning
 * business package.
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
    // 字段属于业务包
    private String transferName;
    // 字段枚举值
    private String  dimensionEnum;
    // 字段枚举别名
    private List<String> enumAliases;
}

/*
 * Holds alias data for one table: its id and name, a nullable global flag, its own aliases, and
 * the alias lists for its fields and dimension enum values.
 */
package com.solberix.plugin.conversation.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TableAliasesDTO {
    private String tableId;
    private String tableName;
    private Boolean global;
    private List<String> aliases;
    private List<FieldAliasesDTO> fieldAliases;
    private List<DimensionEnumAliasesDTO> dimensionEnumAliases;
}

/*
 * Lombok data holder that groups a table's id and name with its own alias names, per-field aliases
 * and dimension-enum aliases.
 */
package com.solberix.plugin.conversation.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class TableAliasesDTO {

    private String tableId;
    private String tableName;
    private List<String> aliases;
    private List<FieldAliasesDTO> fieldAliases;
    private List<DimensionEnumAliasesDTO> dimensionEnumAliases;

}

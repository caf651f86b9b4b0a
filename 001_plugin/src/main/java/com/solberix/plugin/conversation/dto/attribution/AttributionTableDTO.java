/*
 * Lombok data holder for an attribution table: dimension names, table names, column headers and
 * row objects.
 */
package com.solberix.plugin.conversation.dto.attribution;

import java.util.List;

import lombok.Data;

@Data
public class AttributionTableDTO {
    private List<String> dimensionNames;
    private List<String> tableNames;
    private List<String> headers;
    private List<AttributionTableRowDataDTO> tableRows;
}

/*
 * Groups two sorted attribution tables and a decomposition node into one Lombok data object.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AttributionTablesDTO {
    /**
     * The all-args constructor takes the dimension table first, then the combination table, then
     * the node.
     */
    private AttributionSortedTablesDTO dimensionAttributionTablesDTO;
    private AttributionSortedTablesDTO combinationAttributionTablesDTO;
    private AttributionDecompositionNodeDTO attributionDecompositionNodeDTO;
}

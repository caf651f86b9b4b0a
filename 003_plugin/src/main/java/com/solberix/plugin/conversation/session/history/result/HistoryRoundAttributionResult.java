/*
 * Round result for attribution that keeps the attribution result, a decomposition node, and
 * separate sorted tables for dimension and combination attribution, which are filled through a
 * tab-type setter.
 */
package com.solberix.plugin.conversation.session.history.result;

import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionTabType;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import lombok.Data;

@Data
public class HistoryRoundAttributionResult extends AbstractHistoryRoundResult {
	private AttributionResult attributionResult;

	private AttributionSortedTablesDTO dimensionAttributionTablesDTO;
	private AttributionSortedTablesDTO combinationAttributionTablesDTO;
	private AttributionDecompositionNodeDTO attributionDecompositionNodeDTO;

	/**
	 * Routes the table to the field matching the tab type; any other tab type leaves both fields
	 * unchanged, and a null type throws NullPointerException from the switch.
	 */
	public void setAttributionTableByType(AttributionSortedTablesDTO attributionSortedTablesDTO, AttributionTabType attributionTabType) {
		switch (attributionTabType) {
			case DIMENSION_ATTRIBUTION:
				setDimensionAttributionTablesDTO(attributionSortedTablesDTO);
				break;
			case COMBINATION_ATTRIBUTION:
				setCombinationAttributionTablesDTO(attributionSortedTablesDTO);
				break;
		}
	}

}

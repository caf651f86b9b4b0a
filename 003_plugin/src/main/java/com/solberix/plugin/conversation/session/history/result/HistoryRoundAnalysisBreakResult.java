/*
 * Round result that adds a query analysis text to the shared fields.
 */
package com.solberix.plugin.conversation.session.history.result;

import lombok.Data;

@Data
public class HistoryRoundAnalysisBreakResult extends AbstractHistoryRoundResult {
	private String queryAnalysis;
}

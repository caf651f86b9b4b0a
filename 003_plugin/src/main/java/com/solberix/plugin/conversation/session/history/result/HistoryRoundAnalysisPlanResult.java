/*
 * Round result adding no fields beyond those inherited from the abstract base.
 */
package com.solberix.plugin.conversation.session.history.result;

import lombok.Data;

@Data
public class HistoryRoundAnalysisPlanResult extends AbstractHistoryRoundResult {
}

/*
 * Common type for round results; Jackson writes the subtype name into a type property.
 */
package com.solberix.plugin.conversation.session.history.result;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		property = "type"
)
public interface HistoryRoundResult {}

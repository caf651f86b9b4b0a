/*
 * Subinterface of IntentModelParser that adds no members, so implementers supply only parse.
 */
package com.solberix.plugin.conversation.mapper.parser.attribution;

import com.solberix.plugin.ai.base.model.intent.IntentModel;
import com.solberix.plugin.conversation.mapper.parser.IntentModelParser;

public interface AttributionIntentModelParser<T extends IntentModel> extends IntentModelParser<T> {
}

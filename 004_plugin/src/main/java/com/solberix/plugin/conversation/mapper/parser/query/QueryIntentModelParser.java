/*
 * Marker interface with no methods of its own; it tags IntentModelParser implementations for query
 * intent models.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.plugin.conversation.mapper.parser.IntentModelParser;
import com.solberix.plugin.conversation.model.intent.IntentModel;

public interface QueryIntentModelParser<T extends IntentModel> extends IntentModelParser<T> {

}

/*
 * Marker subtype of IntentModelParser for attribution intents, adding no methods of its own.
 */
package com.solberix.plugin.conversation.mapper.parser.attribution;

import com.solberix.plugin.conversation.mapper.parser.IntentModelParser;
import com.solberix.plugin.conversation.model.intent.IntentModel;

public interface AttributionIntentModelParser<T extends IntentModel> extends IntentModelParser<T> {
}

/*
 * Narrows IntentModelParser to a query-side type without adding methods; the query package's
 * parsers implement it.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.plugin.ai.base.model.intent.IntentModel;
import com.solberix.plugin.conversation.mapper.parser.IntentModelParser;

public interface QueryIntentModelParser<T extends IntentModel> extends IntentModelParser<T> {

}

/*
 * Contract for turning an intent model plus a parser context into global behaviours, with getType
 * naming the intention status the parser handles.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.intent.IntentModel;

import java.util.List;

public interface IntentionParser {

    <T extends IntentModel> List<GlobalBehaviour> parseIntentModel(T model, ParserContext context);

    IntentionStatus getType();

}

/*
 * Turns an intent model of any subtype into global behaviours, using a parser context. getType
 * gives the intention status this parser handles.
 */
package com.solberix.plugin.ai.base.mapper;

import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.intent.IntentModel;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;

import java.util.List;

public interface IntentionParser {
    <T extends IntentModel> List<GlobalBehaviour> parseIntentModel(T intentModel, ParserContext context);

    IntentionStatus getType();

}

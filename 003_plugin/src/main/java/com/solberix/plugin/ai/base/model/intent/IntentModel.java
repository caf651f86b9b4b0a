/*
 * Conversation model marker; Jackson picks the subtype by the name in the model_type property.
 */
package com.solberix.plugin.ai.base.model.intent;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.solberix.plugin.ai.base.model.ConversationModel;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "model_type")
public interface IntentModel extends ConversationModel {

}

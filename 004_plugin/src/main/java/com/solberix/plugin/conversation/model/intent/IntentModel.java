package com.solberix.plugin.conversation.model.intent;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.solberix.plugin.conversation.model.ConversationModel;

/**
 * 代表意图模型
 */

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property="model_type")
public interface IntentModel extends ConversationModel {
}

/*
 * Base for polymorphic models; the concrete class is chosen by the JSON property modelType.
 */
package com.solberix.plugin.ai.base.model.bi;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.solberix.plugin.ai.base.model.ConversationModel;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "modelType")
public interface AiModel extends ConversationModel {
}

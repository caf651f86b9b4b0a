/*
 * Root model type; Jackson writes and reads each subtype's registered name in the "modelType" JSON
 * property.
 */
package com.solberix.plugin.conversation.model.bi;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.solberix.plugin.conversation.model.ConversationModel;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "modelType"
        )
public interface AiModel extends ConversationModel {
}

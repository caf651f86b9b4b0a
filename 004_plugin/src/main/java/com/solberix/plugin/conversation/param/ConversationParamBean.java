package com.solberix.plugin.conversation.param;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One parameter value resolved for the current user, such as $fine_username. The value may be a
 * single value or a list.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConversationParamBean {
    private String key;
    private Object value;
}

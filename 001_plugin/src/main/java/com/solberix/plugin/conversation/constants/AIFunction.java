/*
 * Lists the two AI feature kinds: assistant and conversation.
 */
package com.solberix.plugin.conversation.constants;

public enum AIFunction {
    AI_ASSISTANT,
    CONVERSATION
}

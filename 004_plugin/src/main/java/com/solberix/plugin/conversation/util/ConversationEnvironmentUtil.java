/*
 * Evaluates the DC condition once when the class loads and returns that cached result on every
 * call.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.plugin.conversation.context.DCCondition;

public class ConversationEnvironmentUtil {
    public static boolean isDCEnv() {
        return isDCEnv;
    }

    private static final Boolean isDCEnv = new DCCondition().matches();
}

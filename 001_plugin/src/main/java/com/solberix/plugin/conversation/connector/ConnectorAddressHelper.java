/*
 * Resolves a base URL string from a chat session id and an AIFunction, optionally also from a
 * locale.
 */
package com.solberix.plugin.conversation.connector;

import com.solberix.plugin.conversation.constants.AIFunction;

import java.util.Locale;

public interface ConnectorAddressHelper {
    String getBaseUrl(String chatSessionId, AIFunction aiFunction);

    String getBaseUrl(String chatSessionId, AIFunction aiFunction, Locale language);
}

/*
 * Declares five servlet-facing calls that each take the request and response. Four return a
 * String; getUserInfo returns a Map keyed by String.
 */
package com.solberix.plugin.conversation.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ConversationResoucesService {

    String getMobileChatView(HttpServletRequest request, HttpServletResponse res);

    String getWebChatView(HttpServletRequest request, HttpServletResponse res);

    String getConfigView(HttpServletRequest request, HttpServletResponse res);

    Map<String, Object> getUserInfo(HttpServletRequest request, HttpServletResponse res);

    String getWebAssistantView(HttpServletRequest request, HttpServletResponse res);
}

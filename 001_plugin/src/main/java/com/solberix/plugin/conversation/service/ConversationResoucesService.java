package com.solberix.plugin.conversation.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each view method takes the raw servlet request and response and returns a String. getUserInfo
 * returns a map instead.
 */
public interface ConversationResoucesService {

    String getMobileChatView(HttpServletRequest request, HttpServletResponse response);

    String getWebChatView(HttpServletRequest request, HttpServletResponse response);

    String getConfigView(HttpServletRequest request, HttpServletResponse response);

    Map<String, Object> getUserInfo(HttpServletRequest request, HttpServletResponse response);

    String getWebAssistantView(HttpServletRequest request, HttpServletResponse response);
}

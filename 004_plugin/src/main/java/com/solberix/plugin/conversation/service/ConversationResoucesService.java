/*
 * Each method takes the current servlet request and response and returns a String: a mobile chat
 * view, a web chat view, or Cbb HTML.
 */
package com.solberix.plugin.conversation.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dify页面注入服务
 */
public interface ConversationResoucesService {

    String getMobileChatView(HttpServletRequest request, HttpServletResponse res);

    String getWebChatView(HttpServletRequest request, HttpServletResponse res);

    String getCbbHtml(HttpServletRequest request, HttpServletResponse response);


}

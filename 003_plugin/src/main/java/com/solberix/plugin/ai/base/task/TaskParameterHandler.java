/*
 * Maps a request's parameters to new ones, given the chat request type.
 */
package com.solberix.plugin.ai.base.task;

import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;

import java.util.Map;

public interface TaskParameterHandler {

    Map<String, Object> handle(ChatRequestType type, Map<String, Object> params);
}

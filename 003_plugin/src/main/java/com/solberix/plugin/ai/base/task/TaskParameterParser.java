/*
 * A function from one parameter map to another, tagged with the request type it serves.
 */
package com.solberix.plugin.ai.base.task;

import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;

import java.util.Map;
import java.util.function.Function;

public interface TaskParameterParser extends Function<Map<String, Object>, Map<String, Object>> {

    ChatRequestType getRetrievalType();

}

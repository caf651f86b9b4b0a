/*
 * Registers task class lists per request type and builds task instances for a given type.
 */
package com.solberix.plugin.ai.base.task;

import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;

import java.util.List;

public interface TaskPlanner {

    void addPlan(ChatRequestType type, List<Class<? extends Task>> taskClasses);


    List<Task> generateTasks(ChatRequestType type);


}

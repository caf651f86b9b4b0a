/*
 * Holds, per request type, a list of task classes registered through addPlan. Each generateTasks
 * call turns that list into fresh task instances, so each call gets its own task objects in plan
 * order.
 */
package com.solberix.plugin.ai.base.task.impl;

import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.task.Task;
import com.solberix.plugin.ai.base.task.TaskPlanner;
import com.solberix.plugin.conversation.context.AutoBind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineTaskPlanner implements TaskPlanner {

    private final Map<ChatRequestType, List<Class<? extends Task>>> tasksPlanMap = new HashMap<>();

    @Override
    public void addPlan(ChatRequestType chatRequestType, List<Class<? extends Task>> tasks) {
        // A second plan for the same type replaces the first.
        tasksPlanMap.put(chatRequestType, tasks);
    }

    @Override
    public List<Task> generateTasks(ChatRequestType chatRequestType) {
        if (tasksPlanMap.containsKey(chatRequestType)) {
            return createTasks(tasksPlanMap.get(chatRequestType));
        }
        // A type with no registered plan fails here rather than yielding an empty task list.
        throw new IllegalArgumentException("Unsupported retrieval type: " + chatRequestType);
    }

    @NotNull
    private static List<Task> createTasks(List<Class<? extends Task>> tasks) {
        return tasks.stream()
                .map(tClass -> {
                    try {
                        // Needs an accessible no-argument constructor; any failure is rethrown
                        // unchecked with the class name.
                        return tClass.newInstance();
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to instantiate task: " + tClass.getName(), e);
                    }
                }).collect(Collectors.toList());
    }

}

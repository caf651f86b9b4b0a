/*
 * Holds widget ids from two separate sources, the model's focus and the user's explicit choice.
 * The constructor turns null lists into empty ones, so neither getter returns null. Each factory
 * fills only one list, so a selection built through them carries a single source. toString checks
 * the user list first, then the model list, then reports none.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;

/**
 * Widget selection coming either from the model's focus or from the user's explicit choice.
 * The two sources are stored separately; the user's choice takes precedence.
 */
public class LlmWidgetSelection {
    /**
     * Shared instance with both lists empty, returned by none() instead of allocating a new
     * object.
     */
    private static final LlmWidgetSelection NONE = new LlmWidgetSelection(
            Collections.emptyList(), Collections.emptyList());

    private final List<String> llmFocusWidgetIds;
    private final List<String> userSelectedWidgetIds;

    private LlmWidgetSelection(List<String> llmFocusWidgetIds, List<String> userSelectedWidgetIds) {
        // Replacing nulls here means the has-checks, getters and toString need no null handling of
        // their own.
        this.llmFocusWidgetIds = llmFocusWidgetIds == null ? Collections.emptyList() : llmFocusWidgetIds;
        this.userSelectedWidgetIds = userSelectedWidgetIds == null ? Collections.emptyList() : userSelectedWidgetIds;
    }

    public static LlmWidgetSelection none() {
        return NONE;
    }

    public static LlmWidgetSelection fromLlm(List<String> focusWidgetIds) {
        return new LlmWidgetSelection(focusWidgetIds, Collections.emptyList());
    }

    public static LlmWidgetSelection fromUser(List<String> selectedWidgetIds) {
        return new LlmWidgetSelection(Collections.emptyList(), selectedWidgetIds);
    }

    /**
     * Relies on CollectionUtils.isNotEmpty, so a user list with no ids reports no selection.
     */
    public boolean hasUserSelection() {
        return CollectionUtils.isNotEmpty(userSelectedWidgetIds);
    }

    public boolean hasLlmFocus() {
        return CollectionUtils.isNotEmpty(llmFocusWidgetIds);
    }

    public List<String> getUserSelectedWidgetIds() {
        return userSelectedWidgetIds;
    }

    public List<String> getLlmFocusWidgetIds() {
        return llmFocusWidgetIds;
    }

    @Override
    public String toString() {
        if (hasUserSelection()) {
            return "WidgetSelection{source=user, ids=" + userSelectedWidgetIds + "}";
        }
        if (hasLlmFocus()) {
            return "WidgetSelection{source=llm, ids=" + llmFocusWidgetIds + "}";
        }
        return "WidgetSelection{source=none}";
    }
}

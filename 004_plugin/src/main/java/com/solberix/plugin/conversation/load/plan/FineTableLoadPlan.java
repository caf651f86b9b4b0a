/*
 * Immutable table plan that indexes its field plans by field id at construction, so each later
 * lookup is a single map read.
 */
package com.solberix.plugin.conversation.load.plan;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class FineTableLoadPlan implements TableLoadPlan {

    private final String tableId;
    private final Map<String, FieldLoadPlan> fieldLoadPlans;
    private final boolean loadEnum;
    private final String subjectId;

    public FineTableLoadPlan(String tableId, List<FieldLoadPlan> fieldLoadPlans, boolean loadEnum, String subjectId) {
        this.tableId = tableId;
        // Collectors.toMap throws IllegalStateException when two field plans share an id, so each
        // field id may appear only once in the list.
        this.fieldLoadPlans = fieldLoadPlans.stream().collect(Collectors.toMap(FieldLoadPlan::getFieldId, fieldLoadPlan -> fieldLoadPlan));
        this.loadEnum = loadEnum;
        this.subjectId = subjectId;
    }

    @Override
    public String getSubjectId() {
        return subjectId;
    }

    @Override
    public String getTableId() {
        return tableId;
    }

    @Override
    public Collection<FieldLoadPlan> getFieldLoadPlans() {
        // Returns the map's values view, not necessarily in the order of the constructor's list.
        return fieldLoadPlans.values();
    }

    @Override
    public Optional<FieldLoadPlan> getFieldLoadPlan(String fieldId) {
        // An unknown id yields an empty Optional, which callers treat as no plan; the loader then
        // picks LIMIT for that field.
        return Optional.ofNullable(fieldLoadPlans.get(fieldId));
    }

    @Override
    public boolean willLoadEnum() {
        return loadEnum;
    }


}

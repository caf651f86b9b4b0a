package com.solberix.api.criterion;

import com.solberix.api.criterion.entity.Entity;
import com.solberix.impl.criterion.projection.disaggregate.FieldProjection;

import java.util.List;

/**
 * Host stand-in: the BI platform's BaseCriteria, with only the members the plug-in calls.
 */
public class BaseCriteria {
    private final Entity entity;
    private final List<FieldProjection> projections;
    private final BaseRestrictions limit;

    public BaseCriteria(Entity entity, List<FieldProjection> projections, BaseRestrictions limit) {
        this.entity = entity;
        this.projections = projections;
        this.limit = limit;
    }

    public Entity getEntity() {
        return entity;
    }

    public List<FieldProjection> getProjections() {
        return projections;
    }

    public BaseRestrictions getLimit() {
        return limit;
    }
}

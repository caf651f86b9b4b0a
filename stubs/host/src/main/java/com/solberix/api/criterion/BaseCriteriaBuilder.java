package com.solberix.api.criterion;

import com.solberix.api.criterion.entity.Entity;
import com.solberix.impl.criterion.projection.disaggregate.FieldProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's BaseCriteriaBuilder, with only the members the plug-in calls.
 */
public class BaseCriteriaBuilder {
    private Entity entity;
    private final List<FieldProjection> projections = new ArrayList<>();
    private BaseRestrictions limit;

    public BaseCriteriaBuilder setEntity(Entity entity) {
        this.entity = entity;
        return this;
    }

    public BaseCriteriaBuilder addProjection(FieldProjection projection) {
        projections.add(projection);
        return this;
    }

    public BaseCriteriaBuilder setLimit(BaseRestrictions limit) {
        this.limit = limit;
        return this;
    }

    public BaseCriteria build() {
        return new BaseCriteria(entity, new ArrayList<>(projections), limit);
    }
}

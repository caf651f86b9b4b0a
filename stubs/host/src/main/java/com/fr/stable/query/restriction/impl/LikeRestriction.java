package com.fr.stable.query.restriction.impl;

import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionType;

/**
 * Host stand-in: the BI platform's LikeRestriction: the column contains the value as text; % and _ in the value are SQL wildcards.
 */
public class LikeRestriction implements Restriction {

    private final String columnName;

    private final Object columnValue;

    public LikeRestriction(String columnName, Object columnValue) {
        this.columnName = columnName;
        this.columnValue = columnValue;
    }

    @Override
    public RestrictionType getType() {
        return RestrictionType.LIKE;
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getColumnValue() {
        return (T) columnValue;
    }
}

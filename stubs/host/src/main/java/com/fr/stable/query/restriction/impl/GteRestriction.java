package com.fr.stable.query.restriction.impl;

import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionType;

/**
 * Host stand-in: the BI platform's GteRestriction: the column is greater than or equal to the value (numbers, strings, dates).
 */
public class GteRestriction implements Restriction {

    private final String columnName;

    private final Object columnValue;

    public GteRestriction(String columnName, Object columnValue) {
        this.columnName = columnName;
        this.columnValue = columnValue;
    }

    @Override
    public RestrictionType getType() {
        return RestrictionType.GTE;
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

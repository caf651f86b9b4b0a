package com.fr.stable.query.restriction.impl;

import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionType;

/**
 * Host stand-in: the BI platform's LteRestriction: the column is less than or equal to the value (numbers, strings, dates).
 */
public class LteRestriction implements Restriction {

    private final String columnName;

    private final Object columnValue;

    public LteRestriction(String columnName, Object columnValue) {
        this.columnName = columnName;
        this.columnValue = columnValue;
    }

    @Override
    public RestrictionType getType() {
        return RestrictionType.LTE;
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

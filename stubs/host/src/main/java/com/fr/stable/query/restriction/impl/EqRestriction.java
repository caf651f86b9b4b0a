package com.fr.stable.query.restriction.impl;

import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionType;

/**
 * Host stand-in: the BI platform's EqRestriction: the column equals the value (a null value matches a null column, as IS NULL).
 */
public class EqRestriction implements Restriction {

    private final String columnName;

    private final Object columnValue;

    public EqRestriction(String columnName, Object columnValue) {
        this.columnName = columnName;
        this.columnValue = columnValue;
    }

    @Override
    public RestrictionType getType() {
        return RestrictionType.EQ;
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

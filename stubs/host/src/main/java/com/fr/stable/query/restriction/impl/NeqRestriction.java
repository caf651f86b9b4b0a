package com.fr.stable.query.restriction.impl;

import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionType;

/**
 * Host stand-in: the BI platform's NeqRestriction: the column differs from the value (a null value matches a non-null column, as IS NOT NULL).
 */
public class NeqRestriction implements Restriction {

    private final String columnName;

    private final Object columnValue;

    public NeqRestriction(String columnName, Object columnValue) {
        this.columnName = columnName;
        this.columnValue = columnValue;
    }

    @Override
    public RestrictionType getType() {
        return RestrictionType.NEQ;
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

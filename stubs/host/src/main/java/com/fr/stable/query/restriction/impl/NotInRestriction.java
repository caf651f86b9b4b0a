package com.fr.stable.query.restriction.impl;

import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Host stand-in: the BI platform's NotInRestriction: the column is not null and equals none of the values, as SQL NOT IN.
 */
public class NotInRestriction implements Restriction {

    private final String columnName;

    private final Collection<?> columnValues;

    public NotInRestriction(String columnName, Collection<?> columnValues) {
        this.columnName = columnName;
        this.columnValues = columnValues == null ? Collections.emptyList() : new ArrayList<>(columnValues);
    }

    @Override
    public RestrictionType getType() {
        return RestrictionType.NOT_IN;
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    @Override
    public Collection<?> getColumnValues() {
        return columnValues;
    }
}

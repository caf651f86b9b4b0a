package com.fr.stable.query.restriction.impl;

import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Host stand-in: the BI platform's InRestriction: the column equals one of the values.
 */
public class InRestriction implements Restriction {

    private final String columnName;

    private final Collection<?> columnValues;

    public InRestriction(String columnName, Collection<?> columnValues) {
        this.columnName = columnName;
        this.columnValues = columnValues == null ? Collections.emptyList() : new ArrayList<>(columnValues);
    }

    @Override
    public RestrictionType getType() {
        return RestrictionType.IN;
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

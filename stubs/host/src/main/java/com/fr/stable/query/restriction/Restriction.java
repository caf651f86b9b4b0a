package com.fr.stable.query.restriction;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Host stand-in: the BI platform's Restriction, one condition of a query on an entity column. A
 * column restriction names the column and its value or values; AND, OR and NOT hold child
 * restrictions. host.MemoryQuery evaluates them against the stored entities.
 */
public interface Restriction {

    RestrictionType getType();

    default String getColumnName() {
        return null;
    }

    @SuppressWarnings("unchecked")
    default <T> T getColumnValue() {
        return null;
    }

    default Collection<?> getColumnValues() {
        return Collections.emptyList();
    }

    default List<Restriction> getChildRestrictions() {
        return Collections.emptyList();
    }
}

package com.fr.stable.query.condition;

import com.fr.stable.query.restriction.Restriction;

import java.util.List;
import java.util.Map;

/**
 * Host stand-in: the BI platform's QueryCondition: the restrictions (all must hold), sort, group
 * by and paging of a DAO query. host.MemoryQuery applies it to the stored entities.
 */
public interface QueryCondition {

    QueryCondition addRestriction(Restriction restriction);

    /**
     * Ascending sort on a column.
     */
    QueryCondition addSort(String columnName);

    QueryCondition addSort(String columnName, boolean desc);

    QueryCondition addGroupBy(String columnName);

    /**
     * Rows to skip before the first returned row.
     */
    QueryCondition skip(long skip);

    /**
     * Most rows to return; 0 or less means no limit.
     */
    QueryCondition count(long count);

    void setSkip(long skip);

    void setCount(long count);

    long getSkip();

    long getCount();

    /**
     * The added restrictions joined by AND.
     */
    Restriction getRestriction();

    /**
     * Whether any restriction was added.
     */
    boolean isRestrictionValid();

    /**
     * Sort columns in the order added, each with true for descending.
     */
    List<Map.Entry<String, Boolean>> getSorts();

    List<String> getGroupBy();
}

package com.fr.stable.query.condition.impl;

import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.impl.AndRestriction;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in: the BI platform's QueryConditionImpl, the plain QueryCondition.
 */
public class QueryConditionImpl implements QueryCondition {

    private final List<Restriction> restrictions = new ArrayList<>();

    private final List<Map.Entry<String, Boolean>> sorts = new ArrayList<>();

    private final List<String> groupBy = new ArrayList<>();

    private long skip;

    private long count;

    public QueryConditionImpl() {
    }

    @Override
    public QueryConditionImpl addRestriction(Restriction restriction) {
        if (restriction != null) {
            restrictions.add(restriction);
        }
        return this;
    }

    @Override
    public QueryConditionImpl addSort(String columnName) {
        return addSort(columnName, false);
    }

    @Override
    public QueryConditionImpl addSort(String columnName, boolean desc) {
        sorts.add(new AbstractMap.SimpleImmutableEntry<>(columnName, desc));
        return this;
    }

    @Override
    public QueryConditionImpl addGroupBy(String columnName) {
        groupBy.add(columnName);
        return this;
    }

    @Override
    public QueryConditionImpl skip(long skip) {
        setSkip(skip);
        return this;
    }

    @Override
    public QueryConditionImpl count(long count) {
        setCount(count);
        return this;
    }

    @Override
    public void setSkip(long skip) {
        this.skip = Math.max(0L, skip);
    }

    @Override
    public void setCount(long count) {
        this.count = count;
    }

    @Override
    public long getSkip() {
        return skip;
    }

    @Override
    public long getCount() {
        return count;
    }

    @Override
    public Restriction getRestriction() {
        return new AndRestriction(restrictions);
    }

    @Override
    public boolean isRestrictionValid() {
        return !restrictions.isEmpty();
    }

    @Override
    public List<Map.Entry<String, Boolean>> getSorts() {
        return Collections.unmodifiableList(sorts);
    }

    @Override
    public List<String> getGroupBy() {
        return Collections.unmodifiableList(groupBy);
    }
}

package com.fr.stable.query;

import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;

/**
 * Host stand-in: the BI platform's QueryFactory, creating an empty query condition.
 */
public class QueryFactory {

    public static QueryCondition create() {
        return new QueryConditionImpl();
    }
}

package com.fr.stable.query.restriction;

import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collection;

/**
 * Host stand-in: the BI platform's RestrictionFactory, building column restrictions.
 */
public class RestrictionFactory {

    public static Restriction eq(String columnName, Object value) {
        return new EqRestriction(columnName, value);
    }

    public static Restriction in(String columnName, Collection<?> values) {
        return new InRestriction(columnName, values);
    }
}

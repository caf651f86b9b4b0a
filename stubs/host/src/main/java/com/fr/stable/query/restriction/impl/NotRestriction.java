package com.fr.stable.query.restriction.impl;

import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionType;

import java.util.Collections;
import java.util.List;

/**
 * Host stand-in: the BI platform's NotRestriction: the child restriction does not hold (a row
 * where the child is unknown because of a null column stays out, as in SQL).
 */
public class NotRestriction implements Restriction {

    private final Restriction childRestriction;

    public NotRestriction(Restriction childRestriction) {
        this.childRestriction = childRestriction;
    }

    @Override
    public RestrictionType getType() {
        return RestrictionType.NOT;
    }

    @Override
    public List<Restriction> getChildRestrictions() {
        return Collections.singletonList(childRestriction);
    }
}

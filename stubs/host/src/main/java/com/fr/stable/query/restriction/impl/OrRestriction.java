package com.fr.stable.query.restriction.impl;

import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Host stand-in: the BI platform's OrRestriction: at least one child restriction holds (no child: never holds).
 */
public class OrRestriction implements Restriction {

    private final List<Restriction> childRestrictions;

    public OrRestriction(List<? extends Restriction> childRestrictions) {
        this.childRestrictions = childRestrictions == null
                ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(childRestrictions));
    }

    @Override
    public RestrictionType getType() {
        return RestrictionType.OR;
    }

    @Override
    public List<Restriction> getChildRestrictions() {
        return childRestrictions;
    }
}

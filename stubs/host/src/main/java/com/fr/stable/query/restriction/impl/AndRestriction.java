package com.fr.stable.query.restriction.impl;

import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Host stand-in: the BI platform's AndRestriction: every child restriction holds (no child: always holds).
 */
public class AndRestriction implements Restriction {

    private final List<Restriction> childRestrictions;

    public AndRestriction(List<? extends Restriction> childRestrictions) {
        this.childRestrictions = childRestrictions == null
                ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(childRestrictions));
    }

    @Override
    public RestrictionType getType() {
        return RestrictionType.AND;
    }

    @Override
    public List<Restriction> getChildRestrictions() {
        return childRestrictions;
    }
}

/*
 * Describes one resource under check: its id, a reachability base mode and the set of reachability
 * effects that matched it. Only the effect set is normalised. A null set becomes an empty one, so
 * hasReachabilityEffect and getMatchedReachabilityEffects never return or touch null. The id and
 * mode are stored exactly as given.
 */
package com.solberix.plugin.dora.auth.model;

import com.solberix.plugin.dora.auth.enums.DoraAgentReachabilityBaseMode;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;

import java.util.Collections;
import java.util.Set;

public class DoraResourceContext {

    private final String resourceId;
    private final DoraAgentReachabilityBaseMode reachabilityBaseMode;
    private final Set<DoraAuthEffect> matchedReachabilityEffects;

    public DoraResourceContext(String resourceId,
                               DoraAgentReachabilityBaseMode reachabilityBaseMode,
                               Set<DoraAuthEffect> matchedReachabilityEffects) {
        this.resourceId = resourceId;
        this.reachabilityBaseMode = reachabilityBaseMode;
        // A non-null set is kept by reference, so later changes the caller makes to it show up
        // here. The empty set used in place of null cannot be modified.
        this.matchedReachabilityEffects = matchedReachabilityEffects == null
                ? Collections.<DoraAuthEffect>emptySet()
                : matchedReachabilityEffects;
    }

    /**
     * This is a plain membership test on the stored set. When the context was built with a null
     * set, every call returns false.
     */
    public boolean hasReachabilityEffect(DoraAuthEffect effect) {
        return matchedReachabilityEffects.contains(effect);
    }

    public String getResourceId() {
        return resourceId;
    }

    public DoraAgentReachabilityBaseMode getReachabilityBaseMode() {
        return reachabilityBaseMode;
    }

    public Set<DoraAuthEffect> getMatchedReachabilityEffects() {
        return matchedReachabilityEffects;
    }
}

package com.fr.decision.authority.data.extra;

/**
 * Host stand-in: the BI platform's ExtendPropertyKey, with only the members the plug-in calls.
 */
public class ExtendPropertyKey extends ExtraPropertyKey {

    /**
     * The key this one extends; null for a top-level key.
     */
    public ExtendPropertyKey getParent() {
        return null;
    }

    /**
     * A child key's text: the parent's key, a dot, and the child's own part.
     */
    protected String combineKey(String parentKey, String ownKey) {
        return parentKey == null || parentKey.isEmpty() ? ownKey : parentKey + "." + ownKey;
    }
}

package com.fr.decision.authority.base.constant.type.authority;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's AuthorityType, with only the members the plug-in calls.
 */
public abstract class AuthorityType {

    protected abstract int getTypeValue();

    public abstract String authorityTypeLocaleKey();

    private static final Map<Integer, AuthorityType> typeMap = new ConcurrentHashMap<>();

    public static void registerAuthorityType(AuthorityType type) {
        if (type != null) {
            typeMap.put(type.getTypeValue(), type);
        }
    }
}

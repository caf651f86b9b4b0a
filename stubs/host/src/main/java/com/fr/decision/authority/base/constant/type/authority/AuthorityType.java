package com.fr.decision.authority.base.constant.type.authority;

/**
 * Host stand-in: the BI platform's AuthorityType, with only the members the plug-in calls.
 */
public abstract class AuthorityType {

    protected abstract int getTypeValue();

    public abstract String authorityTypeLocaleKey();
}

package com.fr.decision.authority.base.constant.type.authority;

/**
 * Host stand-in: the BI platform's AuthorizeAuthorityType, with only the members the plug-in calls.
 */
public class AuthorizeAuthorityType extends AuthorityType {

    public static final AuthorizeAuthorityType TYPE = new AuthorizeAuthorityType();

    /**
     * The value this stand-in gives the authorize type; the plug-in's own types use 281.
     */
    @Override
    protected int getTypeValue() {
        return 2;
    }

    @Override
    public String authorityTypeLocaleKey() {
        return "Dec-Authority_Authorize";
    }
}

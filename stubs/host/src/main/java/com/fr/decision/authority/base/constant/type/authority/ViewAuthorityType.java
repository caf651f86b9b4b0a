package com.fr.decision.authority.base.constant.type.authority;

/**
 * Host stand-in: the BI platform's ViewAuthorityType, with only the members the plug-in calls.
 */
public class ViewAuthorityType extends AuthorityType {

    /**
     * The view authority.
     */
    public static final ViewAuthorityType TYPE = new ViewAuthorityType();

    /**
     * The value this stand-in gives the view type.
     */
    @Override
    protected int getTypeValue() {
        return 1;
    }

    @Override
    public String authorityTypeLocaleKey() {
        return "Dec-Authority_View";
    }
}

package com.fr.decision.authority.base.constant.type.authority;

/**
 * Host stand-in: the BI platform's ViewAuthorityType, with only the members the plug-in calls.
 */
public class ViewAuthorityType {

    /**
     * The view authority.
     */
    public static final ViewAuthorityType TYPE = new ViewAuthorityType();
}

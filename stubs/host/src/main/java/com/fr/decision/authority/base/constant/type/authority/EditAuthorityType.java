package com.fr.decision.authority.base.constant.type.authority;

/**
 * Host stand-in: the BI platform's EditAuthorityType, with only the members the plug-in calls.
 */
public class EditAuthorityType {

    /**
     * The edit authority.
     */
    public static final EditAuthorityType TYPE = new EditAuthorityType();
}

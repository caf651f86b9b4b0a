package com.fr.decision.authority.base.constant.type.authority;

/**
 * Host stand-in: the BI platform's AuthorizeAuthorityType, with only the members the plug-in calls.
 */
public class AuthorizeAuthorityType {
}

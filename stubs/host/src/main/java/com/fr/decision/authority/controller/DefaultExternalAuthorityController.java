package com.fr.decision.authority.controller;

import com.fr.decision.authority.base.constant.type.authority.AuthorityType;

/**
 * Host stand-in: the BI platform's DefaultExternalAuthorityController, with only the members the plug-in calls.
 */
public interface DefaultExternalAuthorityController<T> extends AuthorityController<T> {

    boolean doesUserHaveAuthority(String userId, String entityId, AuthorityType authorityType) throws Exception;
}

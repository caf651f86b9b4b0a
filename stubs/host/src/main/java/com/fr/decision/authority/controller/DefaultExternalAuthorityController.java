package com.fr.decision.authority.controller;

/**
 * Host stand-in: the BI platform's DefaultExternalAuthorityController, with only the members the plug-in calls.
 */
public interface DefaultExternalAuthorityController<T> extends AuthorityController<T> {
}

package com.fr.decision.authority.controller;

/**
 * Host stand-in: the BI platform's AuthorityController, with only the members the plug-in calls.
 */
public interface AuthorityController<T> {
}

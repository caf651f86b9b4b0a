package com.fr.decision.authority.controller.provider.operator;

/**
 * Host stand-in: the BI platform's AuthorityOperatorProvider, with only the members the plug-in calls.
 */
public interface AuthorityOperatorProvider<T> {
}

package com.fr.decision.service.authority;

/**
 * Host stand-in: the BI platform's DecisionUserServiceProvider, with only the members the plug-in calls.
 */
public class DecisionUserServiceProvider<T, T1, T2> {
}

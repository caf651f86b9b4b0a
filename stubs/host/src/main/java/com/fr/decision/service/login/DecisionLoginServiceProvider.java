package com.fr.decision.service.login;

/**
 * Host stand-in: the BI platform's DecisionLoginServiceProvider, with only the members the plug-in calls.
 */
public class DecisionLoginServiceProvider {
}

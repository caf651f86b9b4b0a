package com.fr.decision.inject;

/**
 * Host stand-in: the BI platform's DefaultDecisionInjectNodes, with only the members the plug-in calls.
 */
public class DefaultDecisionInjectNodes {
}

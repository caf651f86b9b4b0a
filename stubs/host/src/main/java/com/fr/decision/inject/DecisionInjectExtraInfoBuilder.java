package com.fr.decision.inject;

/**
 * Host stand-in: the BI platform's DecisionInjectExtraInfoBuilder, with only the members the plug-in calls.
 */
public class DecisionInjectExtraInfoBuilder {
}

package com.fr.decision.webservice.utils;

/**
 * Host stand-in: the BI platform's DecisionStatusService, with only the members the plug-in calls.
 */
public class DecisionStatusService {
}

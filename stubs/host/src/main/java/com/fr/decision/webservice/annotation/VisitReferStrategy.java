package com.fr.decision.webservice.annotation;

/**
 * Host stand-in: the BI platform's VisitReferStrategy, with only the members the plug-in calls.
 */
public class VisitReferStrategy {
}

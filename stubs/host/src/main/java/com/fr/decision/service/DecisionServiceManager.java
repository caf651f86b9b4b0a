package com.fr.decision.service;

/**
 * Host stand-in: the BI platform's DecisionServiceManager, with only the members the plug-in calls.
 */
public class DecisionServiceManager {
}

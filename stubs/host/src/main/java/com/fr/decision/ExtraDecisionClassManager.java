package com.fr.decision;

/**
 * Host stand-in: the BI platform's ExtraDecisionClassManager, with only the members the plug-in calls.
 */
public class ExtraDecisionClassManager {
}

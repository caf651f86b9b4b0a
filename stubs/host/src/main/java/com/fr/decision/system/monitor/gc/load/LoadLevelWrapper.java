package com.fr.decision.system.monitor.gc.load;

/**
 * Host stand-in: the BI platform's LoadLevelWrapper, with only the members the plug-in calls.
 */
public class LoadLevelWrapper {
}

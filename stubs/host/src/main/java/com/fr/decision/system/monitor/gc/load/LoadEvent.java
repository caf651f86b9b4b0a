package com.fr.decision.system.monitor.gc.load;

import com.fr.event.Event;

/**
 * Host stand-in: the BI platform's LoadEvent, with only the members the plug-in calls. The
 * platform fires NOTIFICATION when the server load level changes.
 */
public enum LoadEvent implements Event<LoadLevelWrapper> {
    NOTIFICATION
}

package com.fr.decision.system.monitor.gc.load;

/**
 * Host stand-in: the BI platform's LoadLevelWrapper, with only the members the plug-in calls.
 */
public class LoadLevelWrapper {
    private final LoadLevel loadLevel;

    public LoadLevelWrapper(LoadLevel loadLevel) {
        this.loadLevel = loadLevel;
    }

    public LoadLevel getLoadLevel() {
        return loadLevel;
    }
}

package com.solberix.data.fusion.api.burger.bean.directory.type;

/**
 * Host stand-in: the BI platform's ModelDirectoryType, with only the members the plug-in calls.
 */
public enum ModelDirectoryType implements DirectoryType {
    METRIC_SET_MANAGE;

    @Override
    public boolean isFolder() {
        return false;
    }
}

package com.solberix.data.fusion.api.burger.bean.directory.type;

/**
 * Host stand-in: the BI platform's FolderDirectoryType, with only the members the plug-in calls.
 */
public enum FolderDirectoryType implements DirectoryType {
    METRIC_SET_MANAGE_FOLDER;

    @Override
    public boolean isFolder() {
        return true;
    }
}

package com.solberix.data.fusion.api.burger.bean.directory.type;

/**
 * Host stand-in: the BI platform's DirectoryType, the kind of a directory node, with only the members the plug-in calls.
 */
public interface DirectoryType {

    boolean isFolder();
}

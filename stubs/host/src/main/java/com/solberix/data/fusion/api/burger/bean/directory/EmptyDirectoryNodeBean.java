package com.solberix.data.fusion.api.burger.bean.directory;

/**
 * Host stand-in: the BI platform's EmptyDirectoryNodeBean, a folder node with nothing in it, with only the members the plug-in calls.
 */
public class EmptyDirectoryNodeBean extends FolderDirectoryNodeBean {
}

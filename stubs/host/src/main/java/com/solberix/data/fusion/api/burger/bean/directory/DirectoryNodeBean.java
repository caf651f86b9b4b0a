package com.solberix.data.fusion.api.burger.bean.directory;

/**
 * Host stand-in: the BI platform's DirectoryNodeBean, with only the members the plug-in calls.
 */
public class DirectoryNodeBean {
}

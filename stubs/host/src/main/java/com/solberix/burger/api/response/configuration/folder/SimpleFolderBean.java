package com.solberix.burger.api.response.configuration.folder;

/**
 * Host stand-in: the BI platform's SimpleFolderBean, with only the members the plug-in calls.
 */
public class SimpleFolderBean {
}

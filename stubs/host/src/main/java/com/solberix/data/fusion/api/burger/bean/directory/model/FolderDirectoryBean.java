package com.solberix.data.fusion.api.burger.bean.directory.model;

import com.solberix.data.fusion.api.burger.bean.directory.FolderDirectoryNodeBean;

/**
 * Host stand-in: the BI platform's FolderDirectoryBean, a folder of a resource directory, with only the members the plug-in calls.
 */
public class FolderDirectoryBean extends FolderDirectoryNodeBean {
}

package com.fanruan.datacenter.provider.api.bean.resource.folder;

/**
 * Host stand-in: the BI platform's DCSimpleFolderBean, with only the members the plug-in calls.
 */
public class DCSimpleFolderBean {
}

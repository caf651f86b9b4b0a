package com.fanruan.datacenter.provider.api;

/**
 * Host stand-in: the BI platform's DataCenterProviderManager, with only the members the plug-in calls.
 */
public class DataCenterProviderManager {
}

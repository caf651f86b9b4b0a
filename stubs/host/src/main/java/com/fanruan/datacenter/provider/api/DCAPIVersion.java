package com.fanruan.datacenter.provider.api;

/**
 * Host stand-in: the data center's DCAPIVersion, with only the members the plug-in calls.
 */
public enum DCAPIVersion {
    V1
}

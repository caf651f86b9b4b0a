package com.solberix.burger.api.bean.configuration.item;

/**
 * Host stand-in: the BI platform's ItemIdsBean, with only the members the plug-in calls.
 */
public class ItemIdsBean {
}

package com.solberix.spider.api.cell;

/**
 * Host stand-in: the BI platform's SpiderCellManager, with only the members the plug-in calls.
 */
public class SpiderCellManager {
}

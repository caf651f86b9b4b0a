package com.solberix.spider.impl.cell.implement;

/**
 * Host stand-in: the BI platform's SpiderTableCellCalculateProvider, with only the members the plug-in calls.
 */
public class SpiderTableCellCalculateProvider {
}

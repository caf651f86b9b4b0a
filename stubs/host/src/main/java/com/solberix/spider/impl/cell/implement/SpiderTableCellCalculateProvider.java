package com.solberix.spider.impl.cell.implement;

import com.solberix.common.impl.cell.engine.implement.TableCellCalculateProvider;

/**
 * Host stand-in: the BI platform's SpiderTableCellCalculateProvider, with only the members the plug-in calls.
 */
public class SpiderTableCellCalculateProvider extends TableCellCalculateProvider {

}

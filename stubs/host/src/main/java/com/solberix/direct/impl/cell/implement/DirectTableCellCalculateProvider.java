package com.solberix.direct.impl.cell.implement;

import com.solberix.common.impl.cell.engine.implement.TableCellCalculateProvider;

/**
 * Host stand-in: the BI platform's DirectTableCellCalculateProvider, with only the members the plug-in calls.
 */
public class DirectTableCellCalculateProvider extends TableCellCalculateProvider {

}

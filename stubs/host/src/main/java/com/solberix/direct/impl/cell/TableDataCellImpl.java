package com.solberix.direct.impl.cell;

import com.solberix.common.api.cell.engine.TableDataCell;

/**
 * Host stand-in: the BI platform's TableDataCellImpl, with only the members the plug-in calls.
 */
public class TableDataCellImpl implements TableDataCell {

}

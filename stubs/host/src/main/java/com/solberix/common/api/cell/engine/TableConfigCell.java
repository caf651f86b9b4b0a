package com.solberix.common.api.cell.engine;

import com.solberix.common.api.vo.table.TableHangType;
import com.solberix.common.api.vo.table.TableVO;

import java.util.Map;
import java.util.Optional;

/**
 * Host stand-in: the BI platform's TableConfigCell, with only the members the plug-in calls.
 */
public interface TableConfigCell {

    /**
     * @return for each table name, the table when it exists
     */
    Map<String, Optional<TableVO>> getTable(Map<String, TableHangType> tableNames);
}

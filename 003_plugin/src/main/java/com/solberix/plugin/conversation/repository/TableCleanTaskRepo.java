package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.clean.TableCleanBean;

import java.util.List;
import java.util.Set;

/**
 * Generic row access for table cleanup. The rows are untyped, so callers must cast them.
 */
public interface TableCleanTaskRepo {
    /**
     * Returns at most limit rows.
     */
    List<?> getTableDataWithLimit(TableCleanBean tableCleanBean, long limit);

    /**
     * idField names the column matched against ids.
     */
    List<?> getTableDataByIds(TableCleanBean tableCleanBean, String idField, Set<String> ids);

    Long countTableRows(TableCleanBean tableCleanBean);

    /**
     * The ids are matched in idField, which is not always a session column.
     */
    void deleteTableDataByIds(TableCleanBean tableCleanBean, String idField, Set<String> sessionIds);
}

/*
 * Backs up and deletes rows of one table that has no related tables. It writes a header, records
 * and deletes rows in batches keyed by the "id" field, then writes the buffer to a CSV file named
 * with the current timestamp.
 */
package com.solberix.plugin.conversation.clean;

import com.solberix.plugin.conversation.bean.clean.SingleTableBean;
import com.solberix.plugin.conversation.constants.TableCleanConstants;
import com.solberix.plugin.conversation.util.TableCleanUtil;

import java.time.LocalDateTime;
import java.util.HashSet;

public class SingleTableCleanTask extends AbstractTableCleanTask<SingleTableBean>{

    @Override
    public void backupAndDeleteTableData(SingleTableBean tableCleanBean, long rowsToDelete, TableCleanTaskBuffer tableCleanTaskBuffer) {
        String timeStamp = LocalDateTime.now().format(TableCleanConstants.DATE_FORMAT);
        String csvFilePath = TableCleanUtil.createAndGetCsvPath(tableCleanBean.getTableName(), timeStamp);
        addTableHeader(tableCleanTaskBuffer, tableCleanBean.getColumnFields());
        // A throwaway id set is passed because no other table uses the collected ids.
        recordAndDeleteTableData(tableCleanBean, rowsToDelete, new HashSet<>(), "id", false, tableCleanTaskBuffer);
        saveToCsvFile(tableCleanTaskBuffer, csvFilePath);
    }

    @Override
    public void checkAndDeleteTableFiles(SingleTableBean tableCleanBean) {
        checkAndDeleteSingleTableFiles(tableCleanBean.getTableName());
        // The per-table cap runs before the global cap across all tables.
        checkAndDeleteAllTableFiles();
    }
}

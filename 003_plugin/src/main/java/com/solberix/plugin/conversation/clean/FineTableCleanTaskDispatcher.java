/*
 * Runs one table clean. It creates the task from the bean's clean type and calls it in chunks of
 * at most 10000 rows, reusing one buffer. Backup files are pruned once at the end.
 */
package com.solberix.plugin.conversation.clean;

import com.solberix.plugin.conversation.bean.clean.TableCleanBean;
import com.solberix.plugin.conversation.context.AutoBind;

@AutoBind
public class FineTableCleanTaskDispatcher implements TableCleanTaskDispatcher{

    @Override
    public <T extends TableCleanBean> void dispatch(T tableCleanBean, long rowsToDelete) {
        TableCleanTask<T> tableCleanTask = tableCleanBean.getCleanType().createTask();
        TableCleanTaskBuffer tableCleanTaskBuffer = new TableCleanTaskBuffer();
        long rowsHaveDeleted = 0;
        while (rowsHaveDeleted < rowsToDelete) {
            // For example, 25000 rows gives calls of 10000, 10000 and 5000, each producing its own
            // CSV backup.
            long currentRowsToDelete = Math.min(10000L, rowsToDelete - rowsHaveDeleted);
            tableCleanTask.backupAndDeleteTableData(tableCleanBean, currentRowsToDelete, tableCleanTaskBuffer);
            rowsHaveDeleted += currentRowsToDelete;
        }
        tableCleanTask.checkAndDeleteTableFiles(tableCleanBean);
    }

}

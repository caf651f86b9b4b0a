/*
 * Backs up and deletes a main table batch together with the sub table rows that share its
 * association values. The main table runs first without the id filter, so idToDelete fills with
 * the association-field values of the deleted main rows. Each sub table then reads and deletes by
 * a copy of those values through its own association field. One timestamp names every CSV file of
 * a call, and the shared buffer is flushed after each table.
 */
package com.solberix.plugin.conversation.clean;

import com.solberix.plugin.conversation.bean.clean.AssociationMainTableBean;
import com.solberix.plugin.conversation.bean.clean.AssociationSubTableBean;
import com.solberix.plugin.conversation.constants.TableCleanConstants;
import com.solberix.plugin.conversation.util.TableCleanUtil;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

public class AssociationTableCleanTask extends AbstractTableCleanTask<AssociationMainTableBean> {

    @Override
    public void backupAndDeleteTableData(AssociationMainTableBean tableCleanBean, long rowsToDelete, TableCleanTaskBuffer tableCleanTaskBuffer) {
        Set<String> idToDelete = new HashSet<>();
        String timeStamp = LocalDateTime.now().format(TableCleanConstants.DATE_FORMAT);
        String csvFilePath = TableCleanUtil.createAndGetCsvPath(tableCleanBean.getTableName(), timeStamp);
        addTableHeader(tableCleanTaskBuffer, tableCleanBean.getColumnFields());
        recordAndDeleteTableData(tableCleanBean, rowsToDelete, idToDelete, tableCleanBean.getAssociationField(), false, tableCleanTaskBuffer);
        saveToCsvFile(tableCleanTaskBuffer, csvFilePath);
        for (AssociationSubTableBean associationSubTableBean : tableCleanBean.getSubTables()) {
            // A fresh copy per sub table is needed because filter mode removes ids from the set it
            // receives.
            Set<String> subTableIdSet = new HashSet<>(idToDelete);
            String subCsvFilePath = TableCleanUtil.createAndGetCsvPath(associationSubTableBean.getTableName(), timeStamp);
            addTableHeader(tableCleanTaskBuffer, associationSubTableBean.getColumnFields());
            // Passing the set size makes the batch loop consume every copied value, 1000 per
            // batch.
            recordAndDeleteTableData(associationSubTableBean, subTableIdSet.size(), subTableIdSet, associationSubTableBean.getAssociationField(), true,tableCleanTaskBuffer);
            saveToCsvFile(tableCleanTaskBuffer, subCsvFilePath);
        }
    }

    @Override
    public void checkAndDeleteTableFiles(AssociationMainTableBean tableCleanBean) {
        checkAndDeleteSingleTableFiles(tableCleanBean.getTableName());
        for (AssociationSubTableBean associationSubTableBean : tableCleanBean.getSubTables()) {
            checkAndDeleteSingleTableFiles(associationSubTableBean.getTableName());
        }
        // The global 500-file cap is applied after the per-table 200-file caps of the main table
        // and each sub table.
        checkAndDeleteAllTableFiles();
    }


}

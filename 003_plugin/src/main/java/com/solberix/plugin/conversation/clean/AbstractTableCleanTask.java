/*
 * Shared machinery for backing table rows up as CSV text, deleting them, and pruning old backup
 * files. recordAndDeleteTableData works in batches of at most 1000 rows. Each batch is read from
 * the repository, escaped into CSV lines appended to the caller's buffer, and then deleted by the
 * ids collected from that same batch. Subclasses add the header before this call and flush the
 * buffer to a file afterwards with saveToCsvFile. Backups live under
 * assets/ai/conversation/table/<table>, capped at 200 files per table and 500 overall, with the
 * oldest removed by filename timestamp.
 */
package com.solberix.plugin.conversation.clean;

import com.solberix.plugin.conversation.bean.clean.TableCleanBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.repository.TableCleanTaskRepo;
import com.solberix.plugin.conversation.util.TableCleanUtil;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractTableCleanTask<R extends TableCleanBean> implements TableCleanTask<R> {

    /**
     * Repository fetched from the conversation context at construction and used for every read and
     * delete this task makes.
     */
    protected final TableCleanTaskRepo tableCleanTaskRepo = ConversationContext.getBean(TableCleanTaskRepo.class);

    protected void recordAndDeleteTableData(TableCleanBean tableCleanBean, long rowsToDelete, Set<String> idToDelete,
                                         String recordIdName, boolean useIdsFilter, TableCleanTaskBuffer tableCleanTaskBuffer) {
        long rowsHaveDeleted = 0;
        // With rowsToDelete 2500 the loop runs batches of 1000, 1000 and 500. The counter advances
        // by the requested size even when a batch reads fewer rows.
        while (rowsHaveDeleted < rowsToDelete) {
            long currentRowsToDelete = Math.min(1000L, rowsToDelete - rowsHaveDeleted);
            Set<String> currentIdsToDelete = addToRecordContextOnce(tableCleanBean, currentRowsToDelete, recordIdName, idToDelete, useIdsFilter, tableCleanTaskBuffer);
            // Deletion runs before the caller calls saveToCsvFile, so until then the backup of
            // these rows exists only in the buffer.
            tableCleanTaskRepo.deleteTableDataByIds(tableCleanBean, recordIdName, currentIdsToDelete);
            rowsHaveDeleted += currentRowsToDelete;
        }
    }

    /**
     * Keeps at most 200 files per table directory. With 230 files, 30 are picked after sorting by
     * the filename timestamp, oldest first.
     */
    protected void checkAndDeleteSingleTableFiles(String tableName) {
        String dirPath = "assets/ai/conversation/table" + File.separator + tableName;
        String[] tableFileList = ResourceIOUtils.list(dirPath);
        int numOfFilesToDelete = Math.max(tableFileList.length - 200, 0);
        if (numOfFilesToDelete > 0) {
            String[] fileNamesToDelete = Arrays.stream(tableFileList)
                    .sorted(Comparator.comparing(TableCleanUtil::extractTimestampFromFilename, Comparator.naturalOrder()))
                    .limit(numOfFilesToDelete).toArray(String[]::new);
            for (String fileName : fileNamesToDelete) {
                ResourceIOUtils.delete(dirPath + File.separator + fileName);
            }
        }
    }

    protected void checkAndDeleteAllTableFiles() {
        String[] tableDirs = ResourceIOUtils.list("assets/ai/conversation/table");
        // A null listing and an empty one both mean there are no table directories, so nothing is
        // pruned.
        if (tableDirs == null) {
            return;
        }
        if (tableDirs.length == 0){
            return;
        }
        List<String> allTableFiles = new ArrayList<>();
        for (String tableDir : tableDirs) {
            String dirPath = "assets/ai/conversation/table" + File.separator + tableDir;
            String[] files = ResourceIOUtils.list(dirPath);
            if (files != null) {
                for (String file : files) {
                    // Entries keep their table directory prefix so the delete path can be rebuilt
                    // from the root below.
                    allTableFiles.add(tableDir + File.separator + file);
                }
            }
        }
        
        int totalFiles = allTableFiles.size();
        // Example: 620 files across all tables gives 120 deletions, ordered by
        // TableCleanUtil.extractTimestampFromFilename applied to each relative path.
        int filesToDelete = Math.max(totalFiles - 500, 0);
        if (filesToDelete > 0) {
            List<String> fileNamesToDelete = allTableFiles.stream()
                    .sorted(Comparator.comparing(TableCleanUtil::extractTimestampFromFilename, Comparator.naturalOrder()))
                    .limit(filesToDelete)
                    .collect(Collectors.toList());
            for (String fileName : fileNamesToDelete) {
                String filePath = "assets/ai/conversation/table" + File.separator + fileName;
                ResourceIOUtils.delete(filePath);
            }
        }
    }

    protected void saveToCsvFile(TableCleanTaskBuffer tableCleanTaskBuffer, String csvFilePath) {
        // Writes everything buffered, header included, to the path, then empties the buffer so the
        // same instance can serve the next table.
        ResourceIOUtils.write(csvFilePath, tableCleanTaskBuffer.getAllRecords());
        tableCleanTaskBuffer.clearAllRecords();
    }

    protected void addTableHeader(TableCleanTaskBuffer tableCleanTaskBuffer, List<Field> columnFields) {
        // Header columns follow the same field order used for row values, so it must be added
        // before any rows of that table.
        tableCleanTaskBuffer.addRecord(String.join(",", TableCleanUtil.getColumnHeader(columnFields)) + "\n");
    }




    /**
     * Reads one batch of up to limit rows, appends each as a CSV line to the buffer, and returns
     * that batch's id values for deletion. In id-filter mode the batch is chosen by ids taken out
     * of idToDelete. Otherwise the first limit rows are read and their ids are added to idToDelete
     * for later use by the caller.
     */
    private Set<String> addToRecordContextOnce(TableCleanBean tableCleanBean, long limit, String recordIdName,
                                               Set<String> idToDelete ,boolean useIdsFilter, TableCleanTaskBuffer tableCleanTaskBuffer) {
        Set<String> currentIdsToDelete = new HashSet<>();
        List<Field> columnFields = tableCleanBean.getColumnFields();
        List<?> records;
        // A null or empty id set makes filter mode fall back to a plain limited read.
        if (useIdsFilter && idToDelete != null && !idToDelete.isEmpty()) {
            records = tableCleanTaskRepo.getTableDataByIds(tableCleanBean, recordIdName, removeAndGetSetElements(idToDelete, limit));
        } else {
            records = tableCleanTaskRepo.getTableDataWithLimit(tableCleanBean, limit);
        }

        for (Object record : records) {
            List<String> row = new ArrayList<>();
            for (Field field : columnFields) {
                try {
                    Object value = field.get(record);
                    // Each cell is quoted with inner quotes doubled: the value a"b becomes "a""b",
                    // and null becomes an empty quoted cell.
                    String escapedValue = value != null ? "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"" : "\"\"";
                    row.add(escapedValue);
                    // Outside filter mode the ids accumulate in the caller's set, for example the
                    // association values later used to select sub table rows.
                    if (!useIdsFilter && StringUtils.equals(field.getName(), recordIdName)) {
                        idToDelete.add(String.valueOf(value));
                    }
                    // only the id column identifies the rows to delete
                    if (StringUtils.equals(field.getName(), recordIdName)) {
                        currentIdsToDelete.add(String.valueOf(value));
                    }
                } catch (IllegalAccessException e) {
                    // An unreadable field still yields an empty cell, so the row keeps its column
                    // count.
                    row.add("\"\"");
                    FineLoggerFactory.getLogger().error("Failed to read field: " + field.getName(), e);
                }
            }
            tableCleanTaskBuffer.addRecord(String.join(",", row) + "\n");
        }
        return currentIdsToDelete;
    }

    private Set<String> removeAndGetSetElements(Set<String> idToDelete, long limit) {
        if (idToDelete == null || limit <= 0) {
            return new HashSet<>();
        }
        // Takes up to limit ids in the set's iteration order and removes them so the next batch
        // gets different ids. With 2500 ids and a limit of 1000, 1500 remain.
        Set<String> currentSet = idToDelete.stream().limit(limit).collect(Collectors.toSet());
        idToDelete.removeAll(currentSet);
        return currentSet;
    }
}

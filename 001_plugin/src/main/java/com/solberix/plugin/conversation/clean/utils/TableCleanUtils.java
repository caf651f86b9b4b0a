/*
 * Creates timestamped CSV backup files for entity tables and prunes the oldest of them.
 * createSubTableFileMap calls getCsvPath once per sub table, which creates the table's directory
 * if needed and starts a file named by the current time, with a header row from getColumnHeader.
 * deleteFile lists a table's directory and uses findFileNamesToDelete, which orders names by the
 * time parsed back out of them. That parse depends on getCsvPath and extractTimestampFromFilename
 * using the same pattern. getColumnField and getIdField supply reflective field access for reading
 * entity columns.
 */
package com.solberix.plugin.conversation.clean.utils;

import com.solberix.plugin.conversation.clean.entity.SubTableBean;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.org.apache.commons.lang3.reflect.FieldUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description 表清理工具类
 **/
public class TableCleanUtils {

    /**
     * Sorts by the timestamp parsed from each name, oldest first, and returns at most
     * numOfFilesToDelete names. Every name must parse, or the sort throws.
     */
    public static String[] findFileNamesToDelete(String[] filenames, int numOfFilesToDelete) {
        // 对文件名进行排序，文件名中的最早时间放在前面
        return Arrays.stream(filenames)
                .sorted(Comparator.comparing(filename -> extractTimestampFromFilename(filename), Comparator.naturalOrder()))
                .limit(numOfFilesToDelete)
                .toArray(String[]::new);
    }

    /**
     * Strips everything from the last ".csv" onward and parses the rest; a name without ".csv"
     * makes substring throw, and a name in another format makes parse throw.
     */
    public static LocalDateTime extractTimestampFromFilename(String filename) {
        String timestampStr = filename.substring(0, filename.lastIndexOf(".csv"));
        return LocalDateTime.parse(timestampStr, DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS"));
    }

    /**
     * The returned stream yields all of original, then the UTF-8 bytes of toAppend.
     */
    public static InputStream appendString(InputStream original, String toAppend) {
        InputStream appendStream = new ByteArrayInputStream(toAppend.getBytes(StandardCharsets.UTF_8));
        return new SequenceInputStream(Collections.enumeration(Arrays.asList(original, appendStream)));
    }

    /**
     * The file holds only the comma-joined header, with no trailing line break. Two calls for one
     * table within the same millisecond get the same path.
     */
    public static String getCsvPath(String tableName, List<Field> columnFields) {
        String dirPath = "assets/ai/conversation/table" + File.separator + tableName;
        if (!ResourceIOUtils.exist(dirPath)) {
            ResourceIOUtils.createDirectory(dirPath);
            FineLoggerFactory.getLogger().info("Create Table Backup dir: assets/ai/conversation/table");
        }
        // This pattern must stay identical to the one in extractTimestampFromFilename, or pruning
        // cannot sort the files.
        String timeStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS"));
        String csvPath = dirPath + File.separator + timeStamp + ".csv";
        ResourceIOUtils.createFile(csvPath);
        ResourceIOUtils.write(csvPath, String.join(",", getColumnHeader(columnFields)));
        return csvPath;
    }

    public static void deleteFile(String tableName) {

        String dirPath = "assets/ai/conversation/table" + File.separator + tableName;
        String[] tableFileList = ResourceIOUtils.list(dirPath);
        String[] allTablesFileList = ResourceIOUtils.list("assets/ai/conversation/table");
        // Example: 25 files in this table and 10 entries under the root give min(24, max(5, -40))
        // = 5, so the 5 oldest go and 20 remain. The outer min always keeps at least one file, and
        // an empty directory gives -1, so nothing is deleted.
        int numOfFilesToDelete = Math.min(tableFileList.length - 1, Math.max(tableFileList.length - 20, allTablesFileList.length - 50));
        if (numOfFilesToDelete > 0) {
            String[] fileNamesToDelete = findFileNamesToDelete(tableFileList, numOfFilesToDelete);
            for (String fileName : fileNamesToDelete) {
                ResourceIOUtils.delete(dirPath + File.separator + fileName);
            }
        }

    }

    public static String[] getColumnHeader(List<Field> columnFields) {
        return columnFields.stream().map(field -> field.getAnnotation(Column.class).name()).toArray(String[]::new);
    }


    public static List<Field> getColumnField(Class<? extends BaseEntity> entityClass) {
        List<Field> columnFields = FieldUtils.getAllFieldsList(entityClass);
        for (Field field : columnFields) {
            field.setAccessible(true);
        }
        return columnFields;
    }

    /**
     * If several columns are named "id", the last one wins; returns null when none is.
     */
    public static Field getIdField(List<Field> columnFields) {
        Field IdField = null;
        for (Field field : columnFields) {
            Column column = field.getAnnotation(Column.class);
            if (column != null && StringUtils.equals(column.name(), "id")) {
                IdField = field;
            }
        }
        return IdField;
    }

    /**
     * A repeated table name creates another file and replaces the earlier map entry.
     */
    public static Map<String, String> createSubTableFileMap(List<SubTableBean> subTables) {
        Map<String, String> tableToScvFilePath = new HashMap<>();
        for (SubTableBean subTable : subTables) {
            String csvFilePath = getCsvPath(subTable.getTableName(), subTable.getColumnFields());
            tableToScvFilePath.put(subTable.getTableName(), csvFilePath);
        }
        return tableToScvFilePath;
    }

}

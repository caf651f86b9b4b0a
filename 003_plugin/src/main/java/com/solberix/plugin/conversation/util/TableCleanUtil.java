package com.solberix.plugin.conversation.util;

import com.solberix.plugin.conversation.constants.TableCleanConstants;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.org.apache.commons.lang3.reflect.FieldUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class TableCleanUtil {

    /**
     * Parses the timestamp from a backup file name of the form {timestamp}.csv.
     */
    public static LocalDateTime extractTimestampFromFilename(String filename) {
        // Only File.separator is treated as a directory separator.
        String pureFilename = filename.contains(File.separator) ? filename.substring(filename.lastIndexOf(File.separator) + 1) : filename;
        // A name without ".csv" throws StringIndexOutOfBoundsException; a timestamp not in
        // DATE_FORMAT fails in parse.
        String timestampStr = pureFilename.substring(0, pureFilename.lastIndexOf(".csv"));
        return LocalDateTime.parse(timestampStr, TableCleanConstants.DATE_FORMAT);
    }

    /**
     * Returns the column names of the given fields.
     */
    public static String[] getColumnHeader(List<Field> columnFields) {
        // Every field must carry @Column, as getColumnFields ensures; otherwise this throws a
        // NullPointerException.
        return columnFields.stream().map(field -> field.getAnnotation(Column.class).name()).toArray(String[]::new);
    }

    /**
     * Returns the accessible fields of the entity that are mapped to columns.
     */
    public static List<Field> getColumnFields(Class<? extends BaseEntity> entityClass) {
        // Includes fields inherited from superclasses.
        List<Field> allFields = FieldUtils.getAllFieldsList(entityClass);
        List<Field> columnFields = new ArrayList<>();
        for (Field field : allFields) {
            if (field.isAnnotationPresent(Column.class)) {
                // Made accessible here so later reflective reads of private column fields succeed.
                field.setAccessible(true);
                columnFields.add(field);
            }
        }
        return columnFields;
    }

    /**
     * Creates the backup directory of the table if needed, creates the csv file and returns its path.
     */
    public static String createAndGetCsvPath(String tableName, String timeStamp) {
        String dirPath = "assets/ai/conversation/table" + File.separator + tableName;
        if (!ResourceIOUtils.exist(dirPath)) {
            ResourceIOUtils.createDirectory(dirPath);
            FineLoggerFactory.getLogger().info("Create Table Backup dir: assets/ai/conversation/table");
        }
        // The file name is the timestamp, which extractTimestampFromFilename parses back; the same
        // timestamp gives the same path.
        String csvPath = dirPath + File.separator + timeStamp + ".csv";
        ResourceIOUtils.createFile(csvPath);
        return csvPath;
    }
}

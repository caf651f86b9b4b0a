package com.solberix.common.impl.cell.dashboard.helper;

import java.util.Optional;

/**
 * Host stand-in: the BI platform's FineFieldToTableHelper, with only the members the plug-in calls.
 */
public class FineFieldToTableHelper {

    /**
     * The table a field belongs to: the sample table for a field of the sample data set (by its
     * id, "table.column"); no other table is known.
     */
    public static Optional<String> getTableNameOptional(String fieldId) {
        host.SampleData sample = host.SampleData.get();
        host.SampleData.Field field = fieldId == null ? null : sample.field(fieldId);
        return field != null && field.getId().equals(fieldId) ? Optional.of(sample.getTableName()) : Optional.empty();
    }
}

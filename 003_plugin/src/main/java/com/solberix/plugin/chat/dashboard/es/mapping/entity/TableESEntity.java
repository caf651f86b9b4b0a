package com.solberix.plugin.chat.dashboard.es.mapping.entity;

import com.solberix.plugin.chat.dashboard.es.ESColumn;
import lombok.Data;

/**
 * Document for a data table used by a dashboard.
 */
@Data
public class TableESEntity implements ESEntity {
    @ESColumn
    private String tableName;
}

/*
 * Holds one schema table of a datasource: its id, name and field list, with a Lombok builder and
 * accessors.
 */
package com.solberix.plugin.dora.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * One table of a datasource schema.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DatasourceTableBean {

    private String tableId;
    private String tableName;
    private List<DatasourceFieldBean> fields;
}

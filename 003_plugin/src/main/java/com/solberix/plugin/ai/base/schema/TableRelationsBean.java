/*
 * Links a list of origin table ids to the id of one published table.
 */
package com.solberix.plugin.ai.base.schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TableRelationsBean {
    private List<String> originTableIds;
    private String publishedTableId;

}

/*
 * Pairs a subject id with its list of table-name beans; Lombok supplies accessors, equality and
 * constructors.
 */
package com.solberix.plugin.ai.base.schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectTableBean {
    private String subjectId;
    private List<TableNamesBean> tableNamesBeanList;
}

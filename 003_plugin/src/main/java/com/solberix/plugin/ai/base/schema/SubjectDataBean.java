/*
 * Groups a subject id, its SubjectSchemaBean and a FineReportPool, with Lombok-generated
 * accessors, equality and an all-fields constructor.
 */
package com.solberix.plugin.ai.base.schema;

import com.solberix.dashboard.api.bean.report.FineReportPool;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SubjectDataBean {

    private String subjectId;

    private SubjectSchemaBean subjectSchema;

    private FineReportPool subjectEnvironment;

}

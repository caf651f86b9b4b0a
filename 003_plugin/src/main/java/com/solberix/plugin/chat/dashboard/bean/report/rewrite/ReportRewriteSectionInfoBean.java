/*
 * Holds a section index and that section's report text; Lombok generates the accessors, equals,
 * hashCode, toString and both constructors, and either boxed field may be null.
 */
package com.solberix.plugin.chat.dashboard.bean.report.rewrite;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportRewriteSectionInfoBean {

    private Integer sectionIndex;

    private String sectionReport;

}

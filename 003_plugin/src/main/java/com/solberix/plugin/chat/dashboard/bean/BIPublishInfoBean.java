/*
 * Carries a published entry's ids, subject and display name, plus lists of published report, doc
 * and widget ids and paths; Lombok generates accessors and constructors.
 */
package com.solberix.plugin.chat.dashboard.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BIPublishInfoBean {
    private String entryId;
    private String subjectId;
    private String displayName;
    private List<String> publishReportIds;
    private List<String> publishDocIds;
    private List<String> publishWidgetIds;
    private List<String> pathList;
}

/*
 * Holds the subject and folder identifiers of an analysis subject used as a datasource; Lombok
 * generates the accessors, the builder and both constructors.
 */
package com.solberix.plugin.dora.agent.bean.config;

import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AnalysisSubjectConfig implements DatasourceConfig {

    private String subjectId;

    private String subjectName;

    private String folderId;

    private String folderPath;

    /**
     * The type is not stored in a field: it is always the string "ANALYSIS_SUBJECT".
     */
    @Override
    public String getType() {
        return DatasourceType.ANALYSIS_SUBJECT.name();
    }
}

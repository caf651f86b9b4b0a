package com.solberix.plugin.assistant.general.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A table picked for AI analysis: its name and its fields, each with a name and an
 * AnalysisFieldType code.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AnalysisTableInfoBean {

    private String tableName;

    private List<AnalysisFieldInfo> fieldInfos;

    /**
     * A field of the table; fieldType is an AnalysisFieldType code.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AnalysisFieldInfo {

        private String fieldName;

        private int fieldType;
    }
}

/*
 * Analysis request carrying table names, an analysis requirement text and a subject identifier.
 */
package com.solberix.plugin.assistant.general.dto;

import lombok.Data;

@Data
public class GeneralThinkingDTO {
    private String[] tableNames;
    private String analysisRequire;
    private String subjectId;
}

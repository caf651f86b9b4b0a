/*
 * Insight pre-check request: the user's input text and an array of table names.
 */
package com.solberix.plugin.assistant.general.dto;

import lombok.Data;

/**
 * <p>
 * 洞察预检需求
 * </p>
 */
@Data
public class GeneralPreCheckDTO {
    private String userInput;
    private String[] tableNames;
}

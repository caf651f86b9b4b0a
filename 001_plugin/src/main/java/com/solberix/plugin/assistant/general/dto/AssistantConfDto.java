/*
 * Plugin settings: for each of diagnose, doc and dashboard, an on/off flag paired with a model
 * name.
 */
package com.solberix.plugin.assistant.general.dto;

import lombok.Data;

/**
 * <p>
 * 插件配置
 * </p>
 */
@Data
public class AssistantConfDto {
    private boolean diagnoseLLMOpen;
    private String diagnoseLLMModel;
    private boolean docLLMOpen;
    private String docLLMModel;
    private boolean dashboardLLMOpen;
    private String dashboardLLMModel;
}

/*
 * Asks to validate one value for a template parameter, given the parameters already generated.
 */
package com.solberix.plugin.dora.agent.service.skill.fr.dto;

import lombok.Data;

import java.util.Map;

/**
 * 单参数校验请求。
 */
@Data
public class ParamsValidateRequest {
    private String templateId;
    private String paramName;
    private Object value;
    private Map<String, Object> generatedParams;
}

/*
 * Asks for one template parameter's range, given the parameters already generated.
 */
package com.solberix.plugin.dora.agent.service.skill.fr.dto;

import lombok.Data;

import java.util.Map;

/**
 * 参数范围查询请求。
 */
@Data
public class ParamsRangeRequest {
    private String templateId;
    private String paramName;
    private Map<String, Object> generatedParams;
}

/*
 * Holds the chart JSON string sent for chart validation.
 */
package com.solberix.plugin.dora.agent.service.skill.fr.dto;

import lombok.Data;

/**
 * 图表校验请求。
 */
@Data
public class ChartValidateRequest {
    private String chartJson;
}

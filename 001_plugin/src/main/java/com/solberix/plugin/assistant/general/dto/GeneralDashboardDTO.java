/*
 * Dashboard request parameters: subject and report identifiers plus screen width and height as
 * ints.
 */
package com.solberix.plugin.assistant.general.dto;

import lombok.Data;

/**
 * <p>
 * 看板请求参数
 * </p>
 */
@Data
public class GeneralDashboardDTO {
    private String subjectId;
    private String reportId;
    private int screenWidth;
    private int screenHeight;
}

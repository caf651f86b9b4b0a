/*
 * Lombok-generated data holder that ties an outline string and a section flag to string-keyed data
 * source configs and to one label config.
 */
package com.solberix.plugin.chat.dashboard.bean.report.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportOutlineConfigBean {
    private Boolean isSectionConfig;
    private String reportOutline;
    private Map<String, ReportOutlineDataSourceConfigBean> dataSourceConfigs;
    private ReportOutlineLabelConfigBean labelConfigs;
}

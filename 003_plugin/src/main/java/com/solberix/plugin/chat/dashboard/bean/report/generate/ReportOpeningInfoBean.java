package com.solberix.plugin.chat.dashboard.bean.report.generate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Description 报告开场白信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportOpeningInfoBean {
    /**开场白文字内容*/
    private String openingText;

    /**报告名*/
    private String reportName;
}

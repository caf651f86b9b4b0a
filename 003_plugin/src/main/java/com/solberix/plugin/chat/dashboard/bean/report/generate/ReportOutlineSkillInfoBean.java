package com.solberix.plugin.chat.dashboard.bean.report.generate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 报告大纲及其对应的技能名/描述
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportOutlineSkillInfoBean {

    /**报告大纲内容*/
    private String outline;
    /**技能名*/
    private String skillName;
    /**技能描述*/
    private String skillDescription;
}

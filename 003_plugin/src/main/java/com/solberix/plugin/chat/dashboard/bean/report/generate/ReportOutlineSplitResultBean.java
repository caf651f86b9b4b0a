package com.solberix.plugin.chat.dashboard.bean.report.generate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * @Description 报告大纲拆分结果
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportOutlineSplitResultBean {
    /** 全局信息*/
    private String globalKnowledge;
    
    /** 章节大纲列表*/
    private List<String> sectionOutlines;
}

package com.solberix.plugin.chat.dashboard.bean.report.generate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * @Description  报告大纲 含标题 标注id 及 所有标题id组成的列表
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportOutlineHeadingMetaBean {

    /**markdown大纲*/
    private String outlineWithHeadingMeta;


    /**标题id 列表*/
    private List<String> headingIds;
}

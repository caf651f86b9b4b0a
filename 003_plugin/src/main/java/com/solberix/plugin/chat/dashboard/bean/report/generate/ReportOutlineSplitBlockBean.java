package com.solberix.plugin.chat.dashboard.bean.report.generate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Description 报告大纲拆分后的内容块
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportOutlineSplitBlockBean {
    /** 当前大纲内容块的id*/
    private int blockId;
    /** 大纲内容块在原大纲中的起始偏移量*/
    private int startOffset;
    /** 大纲内容块在原大纲中的结束偏移量*/
    private int endOffset;
    /** 大纲内容块对应原大纲的标题级别*/
    private int headingLevel;
    /**大纲内容块的标题*/
    private String headingText;
    /**大纲内容块 带有标注的文本内容*/
    private String blockContent;
}

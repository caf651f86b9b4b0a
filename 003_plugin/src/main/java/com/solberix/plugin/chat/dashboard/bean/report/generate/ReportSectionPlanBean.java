package com.solberix.plugin.chat.dashboard.bean.report.generate;

import com.solberix.plugin.chat.dashboard.bean.report.generate.task.ReportSectionTask;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 描述：报告生成规划信息 Bean
 * 用途：
 * 1. 代表章节化的报告方案；
 * 2. 将 List<ReportSectionTask> 与 ReportWritingInstructionsBean 一起打包。
 */
@Data // Lombok：生成 getter/setter、toString、equals 等方法
@AllArgsConstructor // Lombok：生成全参数构造函数
@NoArgsConstructor // Lombok：生成无参构造函数
public class ReportSectionPlanBean {
    /**
     * 章节任务列表。
     * - 每个 ReportSectionTask 对应一个章节的写作任务。
     */
    private List<ReportSectionTask> sectionTasks;

    /**
     * 全局写作要求。
     */
    private ReportWritingInstructionsBean writingInstructions;
}

package com.solberix.plugin.conversation.dto.benchmark;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 人工反馈 DTO
 * 
 * 用于接收人工评估结果的请求数据
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ManualFeedbackDTO {

    /**
     * 对应的运行记录 ID
     */
    private String runId;

    /**
     * 查询 ID
     */
    private String queryId;

    /**
     * 人工评估结论
     */
    private String verdict;

    /**
     * 评审备注
     */
    private String comment;

    /**
     * 评审提交时间
     */
    private Long reviewedAt;

    /**
     * 评审人信息
     */
    private String reviewedBy;
}

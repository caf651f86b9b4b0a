/*
 * Plain Lombok bean that wraps one answer as a nested report with a title and body.
 */
package com.solberix.plugin.conversation.agent.response;

import lombok.Data;

/**
 * 智能体推给前端的一次回答，目前为生成的报告
 */
@Data
public class AgentResponseBean {
    private Report report;

    /**
     * 报告：标题和报告正文
     */
    @Data
    public static class Report {
        private String title;

        private String report;
    }
}

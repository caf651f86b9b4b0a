package com.solberix.plugin.conversation.bean.chat;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 意图分类请求 - 响应
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AIIntentClassifyResponseBean {
    /**
     * 意图类型
     */
    private IntentionType intentType;
    /**
     * 相关query
     */
    private List<AIIntentClassifyResponseBean.ResolvedQuery> queryList;
    /**
     * 提示信息
     */
    private String message;
    /**
     * 任务列表
     */
    private List<String> tasks;

    /**
     * 分析后的query
     */
    @Data
    public static class ResolvedQuery{
        /**
         * 澄清后的query
         */
        private String resolvedQuery;
        /**
         * 任务列表
         */
        private List<String> tasks;
    }
}

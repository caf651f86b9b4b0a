package com.solberix.plugin.conversation.connector.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 流式报告的缓存：流式接口逐行返回的思考内容和正文在此累积，同时记录结束原因和是否出错，
 * 以便结束后存入会话历史
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class StreamReportBuffer {
    /**
     * 思考内容
     */
    private StringBuilder reasoningContent = new StringBuilder();
    /**
     * 正文
     */
    private StringBuilder content = new StringBuilder();
    /**
     * 最后一行的结束原因
     */
    private String finishReason;
    /**
     * 流式过程中是否出错
     */
    private boolean hasError;
}

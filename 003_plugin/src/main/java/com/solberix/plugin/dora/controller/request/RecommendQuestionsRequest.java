/*
 * Carries the latest conversation turn for recommended-question generation; n starts at 3 unless
 * the caller sets it.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

/**
 * 推荐问题生成请求
 */
@Data
public class RecommendQuestionsRequest {

    private String sessionId;

    /**
     * 最近一轮用户问题
     */
    private String query;

    /**
     * 最近一轮机器人回答摘要
     */
    private String answerSummary;

    /**
     * 期望生成的推荐问题数量，默认 3
     */
    private int n = 3;
}

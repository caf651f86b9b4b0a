/*
 * Records one user action in a conversation as string fields; every field starts as the text
 * undefined except terminal, which starts as pc.
 */
package com.solberix.plugin.conversation.dto;

import lombok.Data;

/**
 * 用于记录用户行为
 */
@Data
public class ConversationOperatorMetricDTO {

    /**
     * Each default is only a starting value; the Lombok setter can overwrite it with any string,
     * null included.
     */
    private String action = "undefined";
    private String dismantlingIdeas = "undefined";
    private String adjust = "undefined";
    private String launchThought = "undefined";
    private String recommendQuery = "undefined";
    private String sessionId = "undefined";
    private String query = "undefined";
    private String match = "undefined";
    private String subjectId = "undefined";
    private String matchClick = "undefined";
    private String forecast = "undefined";
    private String searchTips = "undefined";
    private String details = "undefined";
    private String drilldown = "undefined";
    private String preloading = "undefined";
    private String terminal = "pc";
    private String subjectName = "undefined";
    private String rewrite = "undefined";
    private String export = "undefined";
    private String type = "undefined";
}

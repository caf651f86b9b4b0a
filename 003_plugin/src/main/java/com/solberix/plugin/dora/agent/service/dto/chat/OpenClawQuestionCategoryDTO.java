/*
 * Groups recommended question strings under a category; it is the element type of
 * OpenClawAgentSummaryDTO.recommendQuestions.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.Data;

import java.util.List;

/**
 * OpenClaw 问题库分类：分类 id、名称与推荐问题。
 */
@Data
public class OpenClawQuestionCategoryDTO {
    private String id;
    private String name;
    private List<String> questions;
}

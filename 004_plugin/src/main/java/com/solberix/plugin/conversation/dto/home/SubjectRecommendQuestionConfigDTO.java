/*
 * Lombok @Data response item that pairs a card id and a subject id with a list of recommended
 * question strings.
 */
package com.solberix.plugin.conversation.dto.home;

import lombok.Data;

import java.util.List;

/**
 * 推荐问题配置列表返回结构
 */
@Data
public class SubjectRecommendQuestionConfigDTO {
    private String cardId;
    private String subjectId;
    private List<String> questionList;
}

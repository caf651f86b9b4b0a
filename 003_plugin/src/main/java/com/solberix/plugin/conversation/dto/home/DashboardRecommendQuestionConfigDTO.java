/*
 * Holds a card id and the list of questions recommended for it.
 */
package com.solberix.plugin.conversation.dto.home;

import java.util.List;

import lombok.Data;

@Data
public class DashboardRecommendQuestionConfigDTO {
    private String cardId;
    private List<String> questionList;
}

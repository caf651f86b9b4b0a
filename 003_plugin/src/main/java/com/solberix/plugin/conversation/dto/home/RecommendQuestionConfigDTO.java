/*
 * Pairs a card id and its recommended questions with a subject id that may be null.
 */
package com.solberix.plugin.conversation.dto.home;

import java.util.List;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class RecommendQuestionConfigDTO {

    private String cardId;
    @Nullable
    private String subjectId;
    private List<String> questionList;
}

/*
 * Lombok @Data holder pairing a subject id and a recommend card object with a list of query
 * sentences.
 */
package com.solberix.plugin.conversation.bean.card;

import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import lombok.Data;

import java.util.List;

@Data
public class RecommendCardQuestionBean {
    private String subjectId;
    private RecommendCardBean recommendCard;
    private List<QuerySentence> questionList;
}

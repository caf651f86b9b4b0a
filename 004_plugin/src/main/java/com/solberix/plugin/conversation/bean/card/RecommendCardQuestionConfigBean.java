/*
 * Like the card question bean, but refers to the card by an id string rather than holding the card
 * object.
 */
package com.solberix.plugin.conversation.bean.card;

import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import lombok.Data;

import java.util.List;

@Data
public class RecommendCardQuestionConfigBean {
    private String subjectId;
    private String cardId;
    private List<QuerySentence> questionList;
}

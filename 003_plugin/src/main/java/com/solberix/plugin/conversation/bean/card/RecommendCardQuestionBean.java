/*
 * Groups the questions configured for one recommend card within a subject, each question held as a
 * QuerySentence.
 */
package com.solberix.plugin.conversation.bean.card;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import lombok.Data;

import java.util.List;

/**
 * 配置问题bean
 */
@Data
public class RecommendCardQuestionBean {

    private String subjectId;

    private RecommendCardBean recommendCard;

    private List<QuerySentence> questionList;
}

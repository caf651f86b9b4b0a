/*
 * Mutable Lombok data holder pairing AI-ranked query sentences with a list of subject-word
 * ambiguities.
 */
package com.solberix.plugin.conversation.bean.session;

import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import lombok.Data;

import java.util.List;

@Data
public class AIRankSubjectResult {
    /**
     * ai排序后的语句
     */
    private List<QuerySentence> rankedSentences;
    private List<SubjectWordAmbiguity> ambiguities;
}

package com.solberix.plugin.conversation.bean.session;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

import lombok.Data;

import java.util.List;

/**
 * @Description AI给候选的排序结果
 */
@Data
public class AIRankSubjectResult {

    /**
     * 按顺序排好的候选
     */
    private List<QuerySentence> rankedSentences;

    /**
     * 歧义词
     */
    private List<SubjectWordAmbiguity> ambiguities;

}

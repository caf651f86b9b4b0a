/*
 * Pairs an id with the list of query sentences it is compared against.
 */
package com.solberix.plugin.conversation.bean.common;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

import java.util.List;

import lombok.Data;

/**
 * 被比较的句式
 *
 */
@Data
public class ComparedSentences {
    private String id;
    private List<QuerySentence> comparingSentences;
}

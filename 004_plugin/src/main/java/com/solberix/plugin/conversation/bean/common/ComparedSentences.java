/*
 * Lombok @Data holder grouping a list of query sentences under one string id.
 */
package com.solberix.plugin.conversation.bean.common;

import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import lombok.Data;

import java.util.List;

@Data
public class ComparedSentences {

    private String id;
    private List<QuerySentence> comparingSentences;

}

/*
 * Pairs a list of slang strings with the one QuerySentence given as their standard mention.
 */
package com.solberix.plugin.conversation.bean.copilot;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SlangListBean {
    private List<String> slangs;

    private QuerySentence standardMention;
}

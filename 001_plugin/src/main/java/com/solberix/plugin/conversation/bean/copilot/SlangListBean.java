/*
 * Lombok-generated data holder that pairs a list of slang strings with one QuerySentence stored as
 * the standard mention.
 */
package com.solberix.plugin.conversation.bean.copilot;

import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SlangListBean {
    private List<String> slangs;
    private QuerySentence standardMention;
}

/*
 * Lombok data holder pairing one domain-level query sentence with its child query sentences,
 * constructible empty or with both values.
 */
package com.solberix.plugin.conversation.bean.session.domain.question;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DomainQuestionBean {
    private QuerySentence domainQuestion;
    private List<QuerySentence> childrenQuestion;

}

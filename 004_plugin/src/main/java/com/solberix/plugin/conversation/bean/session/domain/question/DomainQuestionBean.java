/*
 * Pairs one domain-level query sentence with the list of child query sentences grouped under it,
 * as a plain Lombok data holder.
 */
package com.solberix.plugin.conversation.bean.session.domain.question;

import com.solberix.plugin.conversation.model.sentence.QuerySentence;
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

/*
 * Bundles the disambiguation sentences of a subject with the ids of the data models usable for
 * disambiguation; Lombok generates accessors, a no-args constructor and an all-args constructor
 * taking both lists in declaration order.
 */
package com.solberix.plugin.conversation.dto.preference;

import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubjectDisambiguationDTO {
    /**
     * 该主题所有可以消除歧义的语句
     */
    private List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans;

    /**
     * 所有可以使用的消除歧义的数据模型
     */
    private List<String> availableSubjectIds;


}

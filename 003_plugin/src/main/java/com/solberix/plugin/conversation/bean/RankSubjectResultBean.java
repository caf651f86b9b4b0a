/*
 * Immutable Lombok result of subject ranking: a question, the AI rank result, the subject options
 * and a disambiguation flag, all set once through the four-argument constructor, with getters but
 * no setters.
 */
package com.solberix.plugin.conversation.bean;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
public class RankSubjectResultBean {

    private final QuerySentence question;

    private final AIRankSubjectResult aiRankResult;

    private final List<SubjectOptionDTO> subjectOptions;

    // 是否应用主题消歧
    private final boolean matchSubjectDisambiguation;

}

/*
 * Carries a question list for one recommend card, identified by card id, along with the chat type.
 * The subject id is marked nullable, so callers may leave it unset.
 */
package com.solberix.plugin.conversation.bean.card;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.type.ChatType;
import lombok.Data;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@Data
public class RecommendCardQuestionConfigBean {

    private ChatType chatType;

    @Nullable
    private String subjectId;


    private String cardId;

    private List<QuerySentence> questionList;

}

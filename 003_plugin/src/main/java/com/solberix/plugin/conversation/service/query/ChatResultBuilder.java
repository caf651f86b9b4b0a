/*
 * Holds everything gathered while answering one chat query: the intention, sessions, user
 * authority, query text and id, plus optional recommendations and options. Instances are
 * immutable, created through the Lombok builder and read through generated getters.
 */
package com.solberix.plugin.conversation.service.query;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import lombok.Builder;
import lombok.Getter;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@Getter
@Builder
public class ChatResultBuilder {
    private final AIIntentionBean intentionBean;
    private final ConversationChatSession conversationSession;
    private final ConversationSubjectSessionInfo subjectSessionInfo;
    private final UserAuthority userAuthority;
    private final String query;
    private final String queryId;
    private final ChatSessionInfoDTO sessionInfo;
    /**
     * A Builder.Default field takes its initializer only when the builder never sets it; an
     * explicit null passed to the builder replaces the default.
     */
    @Builder.Default
    private final List<QuerySentence> recommendQuestions = Collections.emptyList();
    /**
     * Nullable fields stay null when the builder leaves them unset.
     */
    @Nullable
    private final QuerySentence transferredQuestion;
    @Nullable
    private final String analysisBreak;
    @Builder.Default
    private final List<RecommendCardDTO> recommendCardQuestions = Collections.emptyList();
    @Nullable
    private final String chartTypeStr;
    @Builder.Default
    private final List<SubjectOptionDTO> subjectOptionDTOList = Collections.emptyList();
    /**
     * Results default to the CONVERSATION function unless the builder sets another.
     */
    @Builder.Default
    private final AIFunction aiFunction = AIFunction.CONVERSATION;
    /**
     * Each instance built without a quotedInfo gets its own new QuotedInfoDTO rather than a shared
     * one.
     */
    @Builder.Default
    private final QuotedInfoDTO quotedInfo = new QuotedInfoDTO();
}

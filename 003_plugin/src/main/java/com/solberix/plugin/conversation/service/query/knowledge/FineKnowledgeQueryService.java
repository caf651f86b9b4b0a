/*
 * Implements KnowledgeQueryService by delegating each call to the conversation knowledge service
 * bean. The blocking query converts the question between two sentence classes first. The streaming
 * query passes plain text and the caller's emitter straight through.
 */
package com.solberix.plugin.conversation.service.query.knowledge;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.ConversationKnowledgeQueryService;
import com.solberix.plugin.conversation.service.query.params.KnowledgeQueryParams;
import com.solberix.plugin.conversation.service.query.params.KnowledgeStreamQueryParams;
import com.solberix.plugin.conversation.util.ConversationMapper;

/**
 * Hands knowledge questions to the conversation's knowledge service. The question sentence is
 * carried over to that service's sentence type through its JSON form.
 */
@AutoBind
public class FineKnowledgeQueryService implements KnowledgeQueryService {

    /**
     * Looked up from ConversationContext on every call rather than at construction, so this class
     * can be built before that bean exists.
     */
    private ConversationKnowledgeQueryService knowledgeQueryService() {
        return ConversationContext.getBean(ConversationKnowledgeQueryService.class);
    }

    @Override
    public Object query(KnowledgeQueryParams params) {
        // The params carry the ai.base QuerySentence, while the knowledge service takes the
        // conversation.model QuerySentence. Writing to JSON and reading back converts between the
        // two classes. The mapper ignores unknown properties, so fields known only to the source
        // class are dropped. A null question stays null.
        QuerySentence sentence = params.getQuestion() == null ? null
                : ConversationMapper.read(ConversationMapper.write(params.getQuestion()), QuerySentence.class);
        return knowledgeQueryService().query(params.getChatSessionId(), params.getUserName(), sentence);
    }

    @Override
    public void streamQuery(KnowledgeStreamQueryParams params) {
        // The streaming path carries plain query text, so it needs no sentence conversion.
        knowledgeQueryService().streamQuery(params.getChatSessionId(), params.getUserName(), params.getQuery(), params.getSseEmitter());
    }
}

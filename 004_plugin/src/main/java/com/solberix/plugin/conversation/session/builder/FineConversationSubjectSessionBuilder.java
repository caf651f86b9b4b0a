package com.solberix.plugin.conversation.session.builder;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a session for an existing subject. Authority is checked first, before any AI session or
 * schema is opened.
 */
public class FineConversationSubjectSessionBuilder extends AbstractConversationSessionBuilder {

    public FineConversationSubjectSessionBuilder(@Nullable String subjectId, @Nullable String question, @NotNull UserAuthority userAuthority) {
        super(subjectId, question, userAuthority);
    }


    /**
     * The AI session opens before the schema and index load, unlike the data-center builder, which
     * has no subject until it creates one.
     */
    @Override
    public ConversationSubjectSession buildSession() {
        // check authority
        checkAuthority();

        // open session of ai interface
        openAIChatSession();

        // a step failing after the ai session opens closes that session
        try {
            // load schema by subject
            loadSubjectSchema();
            // load default index of subject
            loadSubjectWordIndexMatcher();


            cutDomainQuestions();

            openEditSession();

            //init report bean pool
            this.getReportPool();

            getPreLoadFieldConfigDTOS();

            // decide whether sample values of fields can be fetched
            getPredictable();

            return this.buildConversationSession();
        } catch (RuntimeException | Error e) {
            aiConnector.closeSession(aiChatSession.getChatSessionId());
            throw e;
        }
    }
}

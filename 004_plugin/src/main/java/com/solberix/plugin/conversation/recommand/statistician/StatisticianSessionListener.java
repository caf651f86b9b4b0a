/*
 * Preloads a subject's word counts when a conversation session on it opens, by asking for that
 * subject's list, which loads it from the database if it is not cached. Closing a session does
 * nothing.
 */
package com.solberix.plugin.conversation.recommand.statistician;

import com.solberix.plugin.conversation.session.ConversationSubjectSession;

public class StatisticianSessionListener implements ConversationSubjectSession.SessionListener {

    private final SubjectWordFrequencyStatistician subjectWordFrequencyStatistician =
            FineSubjectWordFrequencyStatistician.getStatistician();

    @Override
    public void onOpened(ConversationSubjectSession session) {
        subjectWordFrequencyStatistician.getSubjectWordFrequencyList(session.getSubjectId());
    }

    @Override
    public void onClose(ConversationSubjectSession session) {

    }
}

/*
 * When a session opens, loads the word-count map of each of its available subjects into the shared
 * statistician's cache; the returned lists are discarded.
 */
package com.solberix.plugin.conversation.recommand.statistician;

import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.listener.SessionListener;

public class StatisticianSessionListener implements SessionListener {

    private final SubjectWordFrequencyStatistician subjectWordFrequencyStatistician = FineSubjectWordFrequencyStatistician.getStatistician();

    @Override
    public void onOpened(ConversationSession session) {

        session.getAvailableSubjectIds().forEach(subjectWordFrequencyStatistician::getSubjectWordFrequencyList);
    }
}

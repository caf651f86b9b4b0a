/*
 * Keeps the dashboard query rounds of one session in insertion order, inside a FixedSizeLinkedList
 * created with a size of 100. The newest round is the current one, and the one before it is the
 * last one. Lookups by id scan the list from oldest to newest and return the first match.
 */
package com.solberix.plugin.chat.dashboard.session;

import com.solberix.plugin.conversation.util.FixedSizeLinkedList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class FineDashboardSessionHistory implements DashboardSessionHistory {
    private static final int MAX_HISTORY_ROUND_SIZE = 100;
    private final List<DashboardHistoryRound> historyRoundList = new FixedSizeLinkedList<>(MAX_HISTORY_ROUND_SIZE);

    @Override
    public void addRound(DashboardHistoryRound historyRound) {
        historyRoundList.add(historyRound);
    }

    @Override
    public List<DashboardHistoryRound> getRounds() {
        // Returns a read-only copy, so later addRound calls don't show in it.
        return Collections.unmodifiableList(new ArrayList<>(historyRoundList));
    }

    @Override
    public Optional<DashboardHistoryRound> getLastRound() {
        // Needs at least two rounds, since the newest one is the current round; with rounds A, B,
        // C this returns B.
        if (historyRoundList.size() <= 1) {
            return Optional.empty();
        }
        return Optional.of(historyRoundList.get(historyRoundList.size() - 2));
    }

    @Override
    public Optional<DashboardHistoryRound> getCurrentRound() {
        if (historyRoundList.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(historyRoundList.get(historyRoundList.size() - 1));
    }

    @Override
    public Optional<DashboardHistoryRound> getRoundById(String queryId) {
        return historyRoundList.stream()
                .filter(round -> round.getQueryId().equals(queryId))
                .findFirst();
    }
}

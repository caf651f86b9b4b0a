/*
 * Keeps the executor rounds recorded for one query id, in the order they were added; the last
 * round added counts as the current round.
 */
package com.solberix.plugin.conversation.session.agent.memory.impl;

import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class FineAgentMemory implements AgentMemory {
    private final String queryId;
    private final List<ExecutorRound> executorRounds = new ArrayList<>();

    public FineAgentMemory(String queryId) {
        this.queryId = queryId;
    }

    @Override
    public String getQueryId() {
        return queryId;
    }

    @Override
    public List<ExecutorRound> getExecutorRounds() {
        // The view reflects rounds added later, but callers cannot add through it and must use
        // addExecutorRound.
        return Collections.unmodifiableList(executorRounds);
    }

    @Override
    public void addExecutorRound(ExecutorRound executorRound) {
        // Rejecting null here means getCurrentRound never calls Optional.of on a null element,
        // which would throw.
        if (executorRound == null) {
            throw new IllegalArgumentException("ExecutorRound cannot be null");
        }
        this.executorRounds.add(executorRound);
    }

    @Override
    public Optional<ExecutorRound> getCurrentRound() {
        if (executorRounds.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(executorRounds.get(executorRounds.size() - 1));
    }
}

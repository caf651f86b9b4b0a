/*
 * Keeps one conversation session's rounds in order, newest last, plus a set of subject session
 * snapshots gathered during the session. Rounds are appended by addRound and read by position: the
 * final entry is the current round and the one before it is the previous round. Subject snapshots
 * are stored as new objects and looked up by id, where any two DC subject ids count as a match.
 */
package com.solberix.plugin.conversation.session.history;

import com.solberix.plugin.ai.base.session.SessionHistory;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.FineConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.FixedSizeLinkedList;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ConversationSessionHistory implements SessionHistory<ConversationHistoryRound> {

    /**
     * 轮数历史的最大值默认为100轮
     */
    private static final int MAX_HISTORY_ROUND_SIZE = 100;
    /**
     * 历史轮记录
     */
    private final List<ConversationHistoryRound> historyRounds = new FixedSizeLinkedList<>(MAX_HISTORY_ROUND_SIZE);
    /**
     * 问答中涉及到的所有history subject包含了所有subjectSessionInfo的副本，但导入cube table这类不会修改的属性值会持有同一份地址
     */
    private final Set<ConversationSubjectSessionInfo> historySubjectInfoSet;

    public ConversationSessionHistory() {
        this.historySubjectInfoSet = new HashSet<>();
    }

    @Override
    public void addRound(ConversationHistoryRound historyRound) {
        // Null rounds are dropped, so every stored round can be dereferenced by the getters below.
        if (historyRound != null) {
            historyRounds.add(historyRound);
        }
    }

    @Override
    public List<ConversationHistoryRound> getRounds() {
        // Returns the live list, not a copy, so a caller's changes alter the history itself.
        return historyRounds;
    }

    @Override
    public Optional<ConversationHistoryRound> getLastRound() {
        // The newest entry is the round being answered now, so the previous round is the second
        // from the end. With 3 rounds this returns index 1; with 0 or 1 rounds there is no
        // previous round.
        if (historyRounds.size() <= 1) {
            return Optional.empty();
        } else {
            return Optional.of(historyRounds.get(historyRounds.size() - 2));
        }
    }

    @Override
    public Optional<ConversationHistoryRound> getCurrentRound() {
        if (historyRounds.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(historyRounds.get(historyRounds.size() - 1));
        }
    }

    @Override
    public Optional<ConversationHistoryRound> getRoundById(String queryId) {
        if (StringUtils.isEmpty(queryId)) {
            return Optional.empty();
        }
        // If query ids repeat, the oldest matching round wins, because the stream follows list
        // order.
        return historyRounds.stream().filter(r -> StringUtils.equals(r.getQueryId(), queryId)).findFirst();
    }

    public void addHistorySubjectInfo(ConversationSubjectSessionInfo conversationSubjectSessionInfo) {
        // Stores a new FineConversationSubjectSessionInfo rather than the given object. Only the
        // subject id, preload field config, schema, report pool, resident memory size and preload
        // bean are carried over.
        ConversationSubjectSessionInfo historySubjectSessionInfo = new FineConversationSubjectSessionInfo(conversationSubjectSessionInfo.getSubjectId(),
                conversationSubjectSessionInfo.getPreLoadFieldConfig(),
                conversationSubjectSessionInfo.getSchemaBean(),
                conversationSubjectSessionInfo.getFineReportPool(),
                conversationSubjectSessionInfo.getResidentMemorySize(),
                conversationSubjectSessionInfo.getPreloadBean());
        this.historySubjectInfoSet.add(historySubjectSessionInfo);
    }

    public Optional<ConversationSubjectSessionInfo> getHistorySubjectInfo(String subjectId) {
        // HashSet iteration order is unspecified, so when several DC subjects are stored, which
        // one a DC id returns is not fixed.
        for (ConversationSubjectSessionInfo historySubjectInfo : this.historySubjectInfoSet) {
            // 同一主题，或两者都是DC主题时视为匹配
            if (StringUtils.equals(historySubjectInfo.getSubjectId(), subjectId) ||
                    (ConversationSubjectUtil.isDCSubjectId(subjectId) && ConversationSubjectUtil.isDCSubjectId(historySubjectInfo.getSubjectId()))) {
                return Optional.of(historySubjectInfo);
            }
        }
        return Optional.empty();
    }

    public List<String> getHistorySubjectInfoIds() {
        if (this.historySubjectInfoSet.isEmpty()) {
            return Collections.emptyList();
        }
        return this.historySubjectInfoSet.stream().map(ConversationSubjectSessionInfo::getSubjectId).collect(Collectors.toList());
    }

    public Set<ConversationSubjectSessionInfo> getHistorySubjectInfoSet() {
        // Returns the live set, so callers can add or remove snapshots directly.
        return this.historySubjectInfoSet;
    }


}

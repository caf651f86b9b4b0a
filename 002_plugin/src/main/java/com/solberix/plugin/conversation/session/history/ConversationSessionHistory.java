/*
 * Keeps one conversation's rounds in a list created with a capacity of 100, and separately
 * remembers copies of the subjects the conversation has used. The last element of the list counts
 * as the current round and the element before it as the last round, so a round must be added
 * before either can be read. Subject copies are found by subject id through
 * ConversationSubjectUtil.isSameSubject, not by set membership.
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

    private static final int MAX_HISTORY_ROUND_SIZE = 100;

    private final List<ConversationHistoryRound> historyRounds = new FixedSizeLinkedList<>(MAX_HISTORY_ROUND_SIZE);

    /**
     * 历史会话 涉及的主题
     */
    private final Set<ConversationSubjectSessionInfo> historySubjectInfoSet = new HashSet<>();

    @Override
    public void addRound(ConversationHistoryRound historyRound) {
        // Null rounds are dropped silently, so a null never becomes the current or last round.
        if (null != historyRound) {
            historyRounds.add(historyRound);
        }
    }

    @Override
    public List<ConversationHistoryRound> getRounds() {
        // Returns the live list, so any change the caller makes alters this history directly.
        return this.historyRounds;
    }

    /**
     * 获取上一轮对话
     * 获取历史消息中上一轮的信息，也就是-2下标
     */
    @Override
    public Optional<ConversationHistoryRound> getLastRound() {
        // The last round is the one just before the current round. With three rounds it is index
        // 1, and with zero or one round there is none.
        if (historyRounds.size() <= 1) {
            return Optional.empty();
        }
        return Optional.of(historyRounds.get(historyRounds.size() - 2));
    }

    @Override
    public Optional<ConversationHistoryRound> getCurrentRound() {
        if (historyRounds.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(historyRounds.get(historyRounds.size() - 1));
    }

    @Override
    public Optional<ConversationHistoryRound> getRoundById(String queryId) {
        if (StringUtils.isEmpty(queryId)) {
            return Optional.empty();
        }
        // When several rounds share a query id, the one nearest the start of the list wins.
        return historyRounds.stream()
                .filter(r -> StringUtils.equals(r.getQueryId(), queryId))
                .findFirst();
    }

    /**
     * 缓存主题会话信息的副本
     */
    public void addHistorySubjectInfo(ConversationSubjectSessionInfo conversationSubjectSessionInfo) {
        ConversationSubjectSessionInfo historySubjectSessionInfo;
        // A new FineConversationSubjectSessionInfo is built from seven values read off the
        // argument, so the set holds a separate object rather than the caller's instance.
        historySubjectSessionInfo = new FineConversationSubjectSessionInfo(conversationSubjectSessionInfo.getSubjectId(),
                conversationSubjectSessionInfo.getPreLoadFieldConfig(),
                conversationSubjectSessionInfo.getRuntimeIndexAttributeOverrides(),
                conversationSubjectSessionInfo.getSchemaBean(),
                conversationSubjectSessionInfo.getFineReportPool(),
                conversationSubjectSessionInfo.getResidentMemorySize(),
                conversationSubjectSessionInfo.getPreloadBean());
        this.historySubjectInfoSet.add(historySubjectSessionInfo);
    }

    public Optional<ConversationSubjectSessionInfo> getHistorySubjectInfo(String subjectId) {
        // HashSet iteration order is unspecified, so if two stored entries match the same subject,
        // which one comes back is not fixed.
        for (ConversationSubjectSessionInfo historySubjectInfo : historySubjectInfoSet) {
            if (ConversationSubjectUtil.isSameSubject(historySubjectInfo.getSubjectId(), subjectId)) {
                return Optional.of(historySubjectInfo);
            }
        }
        return Optional.empty();
    }

    public List<String> getHistorySubjectInfoIds() {
        if (historySubjectInfoSet.isEmpty()) {
            return Collections.emptyList();
        }
        // Ids come out in the set's unspecified iteration order.
        return historySubjectInfoSet.stream().map(ConversationSubjectSessionInfo::getSubjectId).collect(Collectors.toList());
    }

    public Set<ConversationSubjectSessionInfo> getHistorySubjectInfoSet() {
        // Returns the live set, not a copy.
        return historySubjectInfoSet;
    }
}

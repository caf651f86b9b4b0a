/*
 * Runs a streaming chat request to completion on the calling thread and turns its outcome into one
 * result. executeAndWait hands the request to the chat stream service with a fresh query id and a
 * collector, and blocks until the collector reports completion. It then looks up the session
 * history round recorded under that query id and builds the result from it, attaching still-cached
 * BI results chart by chart. Every failure path yields an empty Optional rather than an exception.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.ai.base.dto.reponse.ChatStreamRequestDTO;
import com.solberix.plugin.ai.base.service.ChatStreamService;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.SyncSseCollector;
import com.solberix.plugin.conversation.service.SyncStreamChatService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@AutoBind
public class FineSyncStreamChatService implements SyncStreamChatService {
    /**
     * Both limits come to five minutes: 300000 ms for the collector and 5 minutes for the wait
     * below.
     */
    private static final long TIMEOUT_MILLIS = 300000L;
    private static final long WAIT_TIMEOUT = 5L;
    private final ChatStreamService chatStreamService = ConversationContext.getBean(ChatStreamService.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);

    @Override
    public Optional<AIChatResultDTO> executeAndWait(ChatStreamRequestDTO streamRequest, UserAuthority userAuthority) {
        SyncSseCollector collector = new SyncSseCollector(TIMEOUT_MILLIS);
        // The random query id is the only link between this call and the history round the chat
        // service records, so the same value is passed to chat and used in the lookup after it.
        String queryId = UUID.randomUUID().toString();

        try {
            chatStreamService.chat(streamRequest, queryId, userAuthority, collector);

            // Blocks until the collector finishes or the wait runs out; either way, isSuccess
            // below decides whether a result is built.
            collector.waitForCompletion(WAIT_TIMEOUT, TimeUnit.MINUTES);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("SyncStreamChat failed", e);
            return Optional.empty();
        }

        if (!collector.isSuccess()) {
            return Optional.empty();
        }

        ConversationChatSession session = sessionService.getConversationChatSession(streamRequest.getSessionId());
        Optional<ConversationHistoryRound> roundOpt = session.getHistoryRoundByQueryId(queryId);

        // A round with no resolved charts counts as no answer, so callers get empty rather than a
        // result without charts.
        if (!roundOpt.isPresent() || CollectionUtils.isEmpty(roundOpt.get().getResolvedCharts())) {
            return Optional.empty();
        }

        ConversationHistoryRound round = roundOpt.get();
        AIChatResultDTO resultDTO = AIChatResultDTO.fromConversationHistoryRound(round);
        fillBIResultFromHistory(resultDTO, round);
        return Optional.of(resultDTO);
    }

    /**
     * Matches DTO charts to history charts by index and stops at the shorter list: with three DTOs
     * and two history charts, only indices 0 and 1 are filled.
     */
    private void fillBIResultFromHistory(AIChatResultDTO resultDTO, ConversationHistoryRound historyRound) {
        List<ConversationResolvedChart> resolvedCharts = historyRound.getResolvedCharts();
        List<AIResolvedChartDTO> chartDTOs = resultDTO.getResolvedCharts();
        if (CollectionUtils.isEmpty(chartDTOs) || CollectionUtils.isEmpty(resolvedCharts)) {
            return;
        }
        for (int i = 0; i < chartDTOs.size() && i < resolvedCharts.size(); i++) {
            ConversationResolvedChart chart = resolvedCharts.get(i);
            // The BI result is held through a soft reference, which the garbage collector may
            // clear under memory pressure; an absent or cleared reference leaves that DTO's BI
            // result unset.
            if (chart.getBiResultSoftReference() != null && chart.getBiResultSoftReference().get() != null) {
                chartDTOs.get(i).setBIResult(chart.getBiResultSoftReference().get());
            }
        }
    }
}

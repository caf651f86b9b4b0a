/*
 * Builds the detail view of one finished query for monitoring. It first narrows the bridge
 * checkpoint's message history to the turn that contains the query id. The question is taken from
 * that turn's first human message, and the turn's messages become the message list. When the
 * checkpoint yields no such turn, the persisted monitor row and the supplied query text are used
 * instead, decoded with UnicodeUtil. The like type comes only from the monitor row and defaults to
 * NONE.
 */
package com.solberix.plugin.dora.agent.service.monitor;

import com.alibaba.fastjson2.JSON;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadCheckPoint;
import com.solberix.plugin.dora.agent.service.dto.QueryItemDTO;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bridge 查询详情装配器。
 * <p>
 * 优先从 bridge 线程状态中提取当前轮次消息，在 checkpoint 缺失时降级为监控落库信息兜底展示。
 */
@AutoBind
public class BridgeMonitorDetailAssembler {

    /**
     * The turn is computed once and shared by query and message resolution, so both describe the
     * same turn; the type is always FINISHED.
     */
    public QueryItemDTO buildQueryDetail(String queryId,
                                         AgentCoreBridgeThreadCheckPoint checkpoint,
                                         MonitorLogEntity runDetailEntity,
                                         String fallbackQuery) {
        List<AgentCoreBridgeThreadCheckPoint.Message> turnMessages = findTurnMessages(checkpoint, queryId);
        QueryItemDTO dto = new QueryItemDTO();
        dto.setId(queryId);
        dto.setType("FINISHED");
        dto.setLikeType(resolveLikeType(runDetailEntity));
        dto.setQuery(resolveQuery(turnMessages, fallbackQuery));
        dto.setMessages(resolveMessages(turnMessages, runDetailEntity, fallbackQuery));
        return dto;
    }

    /**
     * Falls back to the decoded fallbackQuery when the turn has no human message or its content
     * stringifies to empty. Text taken from the checkpoint is returned without decoding.
     */
    private String resolveQuery(List<AgentCoreBridgeThreadCheckPoint.Message> turnMessages, String fallbackQuery) {
        AgentCoreBridgeThreadCheckPoint.Message humanMessage = findHumanMessage(turnMessages);
        if (humanMessage == null) {
            return decodePersistedText(fallbackQuery);
        }
        String text = stringifyContent(humanMessage.getContent());
        if (StringUtils.isNotEmpty(text)) {
            return text;
        }
        return decodePersistedText(fallbackQuery);
    }

    /**
     * Any non-String content is serialised with fastjson2, so structured content appears as JSON
     * text.
     */
    private String stringifyContent(Object content) {
        if (content == null) {
            return null;
        }
        if (content instanceof String) {
            return (String) content;
        }
        return JSON.toJSONString(content);
    }

    private String resolveLikeType(MonitorLogEntity runDetailEntity) {
        // isEmpty treats both null and "" as missing; whitespace-only values are kept.
        if (runDetailEntity != null && !StringUtils.isEmpty(runDetailEntity.getLikeType())) {
            return runDetailEntity.getLikeType();
        }
        return "NONE";
    }

    private List<AgentCoreBridgeThreadCheckPoint.Message> resolveMessages(List<AgentCoreBridgeThreadCheckPoint.Message> turnMessages,
                                                                          MonitorLogEntity runDetailEntity,
                                                                          String fallbackQuery) {
        // A non-empty turn is returned as the same list instance, not a copy.
        if (turnMessages == null || turnMessages.isEmpty()) {
            return buildFallbackMessages(runDetailEntity, fallbackQuery);
        }
        return turnMessages;
    }

    private List<AgentCoreBridgeThreadCheckPoint.Message> buildFallbackMessages(MonitorLogEntity runDetailEntity, String fallbackQuery) {
        // If the run row is null or its final answer is empty, the result is an empty list even
        // when fallbackQuery is present. So a question with no stored answer shows no messages.
        String finalAnswer = runDetailEntity == null ? null : decodePersistedText(stringifyContent(runDetailEntity.getFinalAnswer()));
        if (StringUtils.isEmpty(finalAnswer)) {
            return Collections.emptyList();
        }
        List<AgentCoreBridgeThreadCheckPoint.Message> messages = new ArrayList<>();
        // The human entry is added only for a non-empty fallbackQuery, so the list can hold just
        // the AI answer. Fallback messages carry no id.
        if (StringUtils.isNotEmpty(fallbackQuery)) {
            messages.add(buildMessage("human", decodePersistedText(fallbackQuery)));
        }
        messages.add(buildMessage("ai", finalAnswer));
        return messages;
    }

    /**
     * Reverses the encodeFourByteChars step that FineMonitorRecorder applies to query and final
     * answer text before storing it.
     */
    private String decodePersistedText(String text) {
        return UnicodeUtil.decodeFourByteChars(text);
    }

    private AgentCoreBridgeThreadCheckPoint.Message buildMessage(String type, String content) {
        AgentCoreBridgeThreadCheckPoint.Message message = new AgentCoreBridgeThreadCheckPoint.Message();
        message.setType(type);
        message.setContent(content);
        return message;
    }

    /**
     * Returns the first message of type human in list order, skipping null entries.
     */
    private AgentCoreBridgeThreadCheckPoint.Message findHumanMessage(List<AgentCoreBridgeThreadCheckPoint.Message> turnMessages) {
        if (turnMessages == null || turnMessages.isEmpty()) {
            return null;
        }
        for (AgentCoreBridgeThreadCheckPoint.Message message : turnMessages) {
            if (message != null && "human".equals(message.getType())) {
                return message;
            }
        }
        return null;
    }

    /**
     * A turn starts at a human message and runs until the next one; any messages before the first
     * human message join the first turn. A turn matches when any message in it has an id equal to
     * queryId. For example, with [h1, a1, h2, a2] and queryId a2, turn [h1, a1] is set aside at
     * h2, and [h2, a2] matches and is returned at the end.
     */
    private List<AgentCoreBridgeThreadCheckPoint.Message> findTurnMessages(AgentCoreBridgeThreadCheckPoint checkpoint, String queryId) {
        if (checkpoint == null || checkpoint.getValues() == null || checkpoint.getValues().getMessages() == null) {
            return Collections.emptyList();
        }
        List<AgentCoreBridgeThreadCheckPoint.Message> messages = checkpoint.getValues().getMessages();
        List<AgentCoreBridgeThreadCheckPoint.Message> currentTurn = new ArrayList<>();
        List<AgentCoreBridgeThreadCheckPoint.Message> lastTurn = new ArrayList<>();
        boolean matched = false;

        for (AgentCoreBridgeThreadCheckPoint.Message message : messages) {
            if (message == null) {
                continue;
            }
            if ("human".equals(message.getType()) && !currentTurn.isEmpty()) {
                // A matched turn is returned as soon as the next human message closes it, so later
                // turns are never scanned.
                if (matched) {
                    return currentTurn;
                }
                lastTurn = currentTurn;
                currentTurn = new ArrayList<>();
                matched = false;
            }
            currentTurn.add(message);
            if (queryId != null && queryId.equals(message.getId())) {
                matched = true;
            }
        }

        if (matched) {
            return currentTurn;
        }
        // A non-empty query id that matched nothing yields an empty list, which sends callers to
        // the monitor-row fallback. Only a null or empty id reaches the defaults below.
        if (queryId != null && !queryId.isEmpty()) {
            return Collections.emptyList();
        }
        // With no query id, the most recent turn is returned; for example [h1, a1, h2, a2] gives
        // [h2, a2].
        if (!currentTurn.isEmpty()) {
            return currentTurn;
        }
        if (!lastTurn.isEmpty()) {
            return lastTurn;
        }
        return new ArrayList<>();
    }
}

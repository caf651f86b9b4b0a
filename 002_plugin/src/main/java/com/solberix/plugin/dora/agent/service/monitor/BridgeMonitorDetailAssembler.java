/*
 * Builds the detail view of one finished query for the monitor, filling a QueryItemDTO with the
 * messages of the conversation turn that belongs to the query id, the asking text and the like
 * type. Display messages are tried first and are converted into checkpoint messages, so one
 * turn-finding routine serves both sources. The thread checkpoint is consulted only when the
 * display messages yield no turn. When neither source yields a turn, a human/ai exchange is
 * rebuilt from the stored monitor log's query and final answer, and text read from that log is
 * decoded from its persisted form before use.
 */
package com.solberix.plugin.dora.agent.service.monitor;

import com.alibaba.fastjson2.JSON;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeDisplayMessage;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadCheckPoint;
import com.solberix.plugin.dora.agent.service.dto.QueryItemDTO;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@AutoBind
public class BridgeMonitorDetailAssembler {
    /**
     * Overload with no display messages, so the turn is looked up in the checkpoint alone.
     */
    public QueryItemDTO buildQueryDetail(String queryId, AgentCoreBridgeThreadCheckPoint checkpoint, MonitorLogEntity runDetailEntity, String fallbackQuery) {
        return this.buildQueryDetail(queryId, null, checkpoint, runDetailEntity, fallbackQuery);
    }

    public QueryItemDTO buildQueryDetail(String queryId, List<AgentCoreBridgeDisplayMessage> displayMessages, AgentCoreBridgeThreadCheckPoint checkpoint, MonitorLogEntity runDetailEntity, String fallbackQuery) {
        // An empty result here, whether from null input or from no matching turn, is what triggers
        // the checkpoint lookup.
        List<AgentCoreBridgeThreadCheckPoint.Message> turnMessages = this.findTurnMessages(displayMessages, queryId);
        if (turnMessages.isEmpty()) {
            turnMessages = this.findTurnMessages(checkpoint, queryId);
        }

        QueryItemDTO dto = new QueryItemDTO();
        dto.setId(queryId);
        // The type is fixed at FINISHED whatever the inputs are.
        dto.setType("FINISHED");
        dto.setLikeType(this.resolveLikeType(runDetailEntity));
        dto.setQuery(this.resolveQuery(turnMessages, fallbackQuery));
        dto.setMessages(this.resolveMessages(turnMessages, runDetailEntity, fallbackQuery));
        return dto;
    }

    /**
     * Uses the first visible human message of the turn, so hidden human messages are skipped. If
     * there is none, or its content stringifies to null or empty, the decoded fallback query is
     * used instead.
     */
    private String resolveQuery(List<AgentCoreBridgeThreadCheckPoint.Message> turnMessages, String fallbackQuery) {
        AgentCoreBridgeThreadCheckPoint.Message humanMessage = this.findHumanMessage(turnMessages);
        if (humanMessage == null) {
            return this.decodePersistedText(fallbackQuery);
        } else {
            String text = this.stringifyContent(humanMessage.getContent());
            return StringUtils.isNotEmpty(text) ? text : this.decodePersistedText(fallbackQuery);
        }
    }

    private String stringifyContent(Object content) {
        if (content == null) {
            return null;
        } else {
            // Non-string content is serialized to JSON with fastjson2, so structured content still
            // yields text.
            return content instanceof String ? (String)content : JSON.toJSONString(content);
        }
    }

    private String resolveLikeType(MonitorLogEntity runDetailEntity) {
        // Falls back to NONE when there is no log entity or its like type is null or empty.
        return runDetailEntity != null && !StringUtils.isEmpty(runDetailEntity.getLikeType()) ? runDetailEntity.getLikeType() : "NONE";
    }

    private List<AgentCoreBridgeThreadCheckPoint.Message> resolveMessages(List<AgentCoreBridgeThreadCheckPoint.Message> turnMessages, MonitorLogEntity runDetailEntity, String fallbackQuery) {
        return turnMessages != null && !turnMessages.isEmpty() ? turnMessages : this.buildFallbackMessages(runDetailEntity, fallbackQuery);
    }

    /**
     * Returns an empty list when the final answer is missing, so a log holding only a query yields
     * no messages at all. The human message is added only when the raw fallback query is
     * non-empty, and the ai message carries the decoded final answer.
     */
    private List<AgentCoreBridgeThreadCheckPoint.Message> buildFallbackMessages(MonitorLogEntity runDetailEntity, String fallbackQuery) {
        // The final answer is stringified first, so non-string values are decoded as JSON text.
        String finalAnswer = runDetailEntity == null ? null : this.decodePersistedText(this.stringifyContent(runDetailEntity.getFinalAnswer()));
        if (StringUtils.isEmpty(finalAnswer)) {
            return Collections.emptyList();
        }
        List<AgentCoreBridgeThreadCheckPoint.Message> messages = new ArrayList<>();
        if (StringUtils.isNotEmpty(fallbackQuery)) {
            messages.add(this.buildMessage("human", this.decodePersistedText(fallbackQuery)));
        }
        messages.add(this.buildMessage("ai", finalAnswer));
        return messages;
    }

    private AgentCoreBridgeThreadCheckPoint.Message toCheckpointMessage(AgentCoreBridgeDisplayMessage displayMessage) {
        AgentCoreBridgeThreadCheckPoint.Message message = new AgentCoreBridgeThreadCheckPoint.Message();
        message.setType(displayMessage.getType());
        message.setContent(displayMessage.getContent());
        message.setId(displayMessage.getId());
        message.setName(displayMessage.getName());
        message.setToolCallId(displayMessage.getToolCallId());
        message.setAdditionalKwargs(displayMessage.getAdditionalKwargs());
        // Tool calls are rebuilt into checkpoint form; a null or empty list becomes a new empty
        // list.
        message.setToolCalls(this.toCheckpointToolCalls(displayMessage.getToolCalls()));
        return message;
    }

    private List<AgentCoreBridgeThreadCheckPoint.ToolCall> toCheckpointToolCalls(List<AgentCoreBridgeDisplayMessage.ToolCall> displayToolCalls) {
        if (displayToolCalls != null && !displayToolCalls.isEmpty()) {
            List<AgentCoreBridgeThreadCheckPoint.ToolCall> toolCalls = new ArrayList<>();
            for (AgentCoreBridgeDisplayMessage.ToolCall displayToolCall : displayToolCalls) {
                if (displayToolCall != null) {
                    AgentCoreBridgeThreadCheckPoint.ToolCall toolCall = new AgentCoreBridgeThreadCheckPoint.ToolCall();
                    toolCall.setName(displayToolCall.getName());
                    // Args are copied only when they are a Map and only under String keys; any
                    // other args shape leaves the new tool call's args untouched.
                    if (displayToolCall.getArgs() instanceof Map) {
                        Map<?, ?> displayArgs = (Map)displayToolCall.getArgs();

                        for (Map.Entry<?, ?> entry : displayArgs.entrySet()) {
                            if (entry.getKey() instanceof String) {
                                toolCall.getArgs().put((String)entry.getKey(), entry.getValue());
                            }
                        }
                    }

                    toolCall.setId(displayToolCall.getId());
                    toolCalls.add(toolCall);
                }
            }

            return toolCalls;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Reverses UnicodeUtil.encodeFourByteChars, which FineScheduledPushMonitorLogService applies
     * to query and final answer text when it writes the log.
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

    private AgentCoreBridgeThreadCheckPoint.Message findHumanMessage(List<AgentCoreBridgeThreadCheckPoint.Message> turnMessages) {
        if (turnMessages != null && !turnMessages.isEmpty()) {
            for (AgentCoreBridgeThreadCheckPoint.Message message : turnMessages) {
                if (this.isVisibleHumanMessage(message)) {
                    return message;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Yields an empty list when the checkpoint, its values or its message list is null.
     */
    private List<AgentCoreBridgeThreadCheckPoint.Message> findTurnMessages(AgentCoreBridgeThreadCheckPoint checkpoint, String queryId) {
        return checkpoint != null && checkpoint.getValues() != null && checkpoint.getValues().getMessages() != null ? this.findTurnMessagesByCheckpointMessages(checkpoint.getValues().getMessages(), queryId) : Collections.emptyList();
    }

    private List<AgentCoreBridgeThreadCheckPoint.Message> findTurnMessages(List<AgentCoreBridgeDisplayMessage> displayMessages, String queryId) {
        if (displayMessages != null && !displayMessages.isEmpty()) {
            List<AgentCoreBridgeThreadCheckPoint.Message> messages = new ArrayList<>();

            // Null display messages are dropped before conversion, so they never start or join a
            // turn.
            for (AgentCoreBridgeDisplayMessage displayMessage : displayMessages) {
                if (displayMessage != null) {
                    messages.add(this.toCheckpointMessage(displayMessage));
                }
            }

            return this.findTurnMessagesByCheckpointMessages(messages, queryId);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Splits the messages into turns, each starting at a visible human message, and returns the
     * turn tied to queryId. A turn matches when one of its visible messages has that id, or when a
     * hidden message carries it. A hidden human closes the current turn and marks the next visible
     * human as the match. A hidden non-human marks the next visible human if the turn is still
     * empty, or else marks the current turn. Hidden messages are never added to any turn.
     */
    private List<AgentCoreBridgeThreadCheckPoint.Message> findTurnMessagesByCheckpointMessages(List<AgentCoreBridgeThreadCheckPoint.Message> messages, String queryId) {
        if (messages != null && !messages.isEmpty()) {
            List<AgentCoreBridgeThreadCheckPoint.Message> currentTurn = new ArrayList<>();
            List<AgentCoreBridgeThreadCheckPoint.Message> lastTurn = new ArrayList<>();
            boolean matched = false;
            boolean matchNextVisibleHuman = false;

            // For [human a, ai, human b, ai, human c] and queryId b: the first two form a turn,
            // human b opens a new turn and matches by id, its ai joins it, and human c then causes
            // [human b, ai] to be returned.
            for (AgentCoreBridgeThreadCheckPoint.Message message : messages) {
                if (message != null) {
                    if (this.isHiddenMessage(message)) {
                        // Hidden messages are not part of a turn but may carry the query id that marks it
                        if (queryId != null && queryId.equals(message.getId())) {
                            if ("human".equals(message.getType())) {
                                // A non-empty turn is closed here and its match state reset, so
                                // the id applies to the turn that follows.
                                if (!currentTurn.isEmpty()) {
                                    lastTurn = currentTurn;
                                    currentTurn = new ArrayList<>();
                                    matched = false;
                                }

                                matchNextVisibleHuman = true;
                            } else if (currentTurn.isEmpty()) {
                                matchNextVisibleHuman = true;
                            } else {
                                matched = true;
                            }
                        }
                    } else {
                        // A visible human ends the current turn; a matched turn is returned at
                        // once, so later turns cannot replace it.
                        if ("human".equals(message.getType()) && !currentTurn.isEmpty()) {
                            if (matched) {
                                return currentTurn;
                            }

                            lastTurn = currentTurn;
                            currentTurn = new ArrayList<>();
                            matched = false;
                        }

                        currentTurn.add(message);
                        // The pending flag from a hidden message is consumed only by a human
                        // message; a visible non-human message added in between leaves it set.
                        if (queryId != null && (queryId.equals(message.getId()) || matchNextVisibleHuman && "human".equals(message.getType()))) {
                            matched = true;
                            matchNextVisibleHuman = false;
                        }
                    }
                }
            }

            // A match in the final turn is returned here, since no later human closed it.
            if (matched) {
                return currentTurn;
            } else if (queryId != null && !queryId.isEmpty()) {
                return Collections.emptyList();
            } else {
                // With no query id, the last turn built is returned.
                return !currentTurn.isEmpty() ? currentTurn : (!lastTurn.isEmpty() ? lastTurn : new ArrayList<>());
            }
        } else {
            return Collections.emptyList();
        }
    }

    private boolean isVisibleHumanMessage(AgentCoreBridgeThreadCheckPoint.Message message) {
        return message != null && "human".equals(message.getType()) && !this.isHiddenMessage(message);
    }

    /**
     * Only a Boolean true under hide_from_ui or dynamic_context_reminder hides a message; a String
     * value such as "true" does not.
     */
    private boolean isHiddenMessage(AgentCoreBridgeThreadCheckPoint.Message message) {
        if (message != null && message.getAdditionalKwargs() != null) {
            Object hideFromUi = message.getAdditionalKwargs().get("hide_from_ui");
            Object dynamicContextReminder = message.getAdditionalKwargs().get("dynamic_context_reminder");
            return Boolean.TRUE.equals(hideFromUi) || Boolean.TRUE.equals(dynamicContextReminder);
        } else {
            return false;
        }
    }
}

/*
 * Turns a stored session checkpoint's message list into a chat history split into turns.
 * buildOpenClawHistory checks for missing parts and then passes the messages to buildHistoryTurns.
 * That method opens a turn at each "human" message and sends every later message to
 * appendHistoryMessage, until the next human message closes the turn. finalizeHistoryTurn sets
 * each turn's status based on whether an answer was found. extractMessageText turns the different
 * content shapes into trimmed text.
 */
package com.solberix.plugin.dora.agent.service.integration.assembler;

import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadCheckPoint;
import com.solberix.plugin.dora.agent.service.dto.SessionHistoryDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawHistoryDTO;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OpenClawHistoryViewAssembler {

    /**
     * A null history gives an empty DTO. If the checkpoint, its values or its messages are
     * missing, the DTO holds only the thread id and turns are left unset.
     */
    public OpenClawHistoryDTO buildOpenClawHistory(SessionHistoryDTO sessionHistory) {
        OpenClawHistoryDTO dto = new OpenClawHistoryDTO();
        if (sessionHistory == null) {
            return dto;
        }
        dto.setThreadId(sessionHistory.getThreadId());
        AgentCoreBridgeThreadCheckPoint checkpoint = sessionHistory.getCheckpoint();
        if (checkpoint == null || checkpoint.getValues() == null || checkpoint.getValues().getMessages() == null) {
            return dto;
        }
        dto.setTurns(buildHistoryTurns(checkpoint.getValues().getMessages()));
        return dto;
    }

    /**
     * Example: [human q1, ai "", ai "Hi", human q2] gives a turn q1 with answer "Hi" and status
     * SUCCESS, and a turn q2 with no answer and status PROCESSING. Messages before the first human
     * message are dropped.
     */
    private List<OpenClawHistoryDTO.HistoryTurnDTO> buildHistoryTurns(List<AgentCoreBridgeThreadCheckPoint.Message> messages) {
        List<OpenClawHistoryDTO.HistoryTurnDTO> turns = new ArrayList<>();
        OpenClawHistoryDTO.HistoryTurnDTO currentTurn = null;
        for (AgentCoreBridgeThreadCheckPoint.Message message : messages) {
            if (message == null) {
                continue;
            }
            if ("human".equals(message.getType())) {
                // The previous turn is finalised and stored before a new human message replaces
                // it.
                if (currentTurn != null) {
                    finalizeHistoryTurn(currentTurn);
                    turns.add(currentTurn);
                }
                currentTurn = new OpenClawHistoryDTO.HistoryTurnDTO();
                currentTurn.setQueryId(message.getId());
                currentTurn.setQuery(extractMessageText(message.getContent()));
                // This is a placeholder status, which finalizeHistoryTurn replaces when the turn
                // closes.
                currentTurn.setStatus("PROCESSING");
                continue;
            }
            if (currentTurn == null) {
                continue;
            }
            appendHistoryMessage(currentTurn, message);
        }
        // The last turn has no later human message to close it, so it is finalised here.
        if (currentTurn != null) {
            finalizeHistoryTurn(currentTurn);
            turns.add(currentTurn);
        }
        return turns;
    }

    /**
     * Messages with blank text and no tool calls add nothing. Each non-blank "ai" text overwrites
     * the answer, so the last one wins.
     */
    private void appendHistoryMessage(OpenClawHistoryDTO.HistoryTurnDTO turn, AgentCoreBridgeThreadCheckPoint.Message message) {
        String text = extractMessageText(message.getContent());
        if (StringUtils.isBlank(text) && (message.getToolCalls() == null || message.getToolCalls().isEmpty())) {
            return;
        }
        if ("ai".equals(message.getType()) && StringUtils.isNotBlank(text)) {
            turn.setAnswer(text);
        }
        if (message.getToolCalls() != null) {
            // Each named tool call becomes a STEP entry with PROCESSING status, added before the
            // message's own text entry. Calls with no name are skipped.
            for (AgentCoreBridgeThreadCheckPoint.ToolCall toolCall : message.getToolCalls()) {
                if (toolCall == null || StringUtils.isBlank(toolCall.getName())) {
                    continue;
                }
                OpenClawHistoryDTO.HistoryMessageDTO toolSummary = new OpenClawHistoryDTO.HistoryMessageDTO();
                toolSummary.setType("STEP");
                toolSummary.setStatus("PROCESSING");
                toolSummary.setName(toolCall.getName());
                toolSummary.setContent("Calling tool: " + toolCall.getName());
                turn.getMessageSummaries().add(toolSummary);
            }
        }
        // Text from "ai" messages is recorded as RESULT with SUCCESS status, and text from any
        // other type as STEP with PROCESSING status.
        if (StringUtils.isNotBlank(text)) {
            OpenClawHistoryDTO.HistoryMessageDTO summary = new OpenClawHistoryDTO.HistoryMessageDTO();
            summary.setType("ai".equals(message.getType()) ? "RESULT" : "STEP");
            summary.setStatus("ai".equals(message.getType()) ? "SUCCESS" : "PROCESSING");
            summary.setName(message.getName());
            summary.setContent(text);
            turn.getMessageSummaries().add(summary);
        }
    }

    /**
     * A turn succeeds only if it holds a non-blank answer.
     */
    private void finalizeHistoryTurn(OpenClawHistoryDTO.HistoryTurnDTO turn) {
        if (StringUtils.isBlank(turn.getAnswer())) {
            turn.setStatus("PROCESSING");
            return;
        }
        turn.setStatus("SUCCESS");
    }

    /**
     * Strings are trimmed and can come back empty. Lists join their string parts and the "text"
     * (or else "content") value of map parts with no separator, so ["Hello ", {text: "world"}]
     * gives "Hello world", and an empty join gives null. A map uses "text" or else "content". Any
     * other value uses its string form.
     */
    private String extractMessageText(Object content) {
        if (content == null) {
            return null;
        }
        if (content instanceof String) {
            return ((String) content).trim();
        }
        if (content instanceof List) {
            StringBuilder builder = new StringBuilder();
            for (Object item : (List<?>) content) {
                if (item instanceof String) {
                    builder.append((String) item);
                    continue;
                }
                if (item instanceof Map) {
                    Object text = ((Map<?, ?>) item).get("text");
                    if (text == null) {
                        text = ((Map<?, ?>) item).get("content");
                    }
                    if (text != null) {
                        builder.append(String.valueOf(text));
                    }
                }
            }
            String value = builder.toString().trim();
            return value.isEmpty() ? null : value;
        }
        if (content instanceof Map) {
            Object text = ((Map<?, ?>) content).get("text");
            if (text == null) {
                text = ((Map<?, ?>) content).get("content");
            }
            return text == null ? null : String.valueOf(text).trim();
        }
        return String.valueOf(content).trim();
    }
}

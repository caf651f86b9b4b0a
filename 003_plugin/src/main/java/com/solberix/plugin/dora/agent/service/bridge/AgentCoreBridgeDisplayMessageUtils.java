/*
 * Turns checkpoint messages and run-event messages into display messages and merges them into one
 * list without showing the same message twice. Checkpoint messages are copied field by field into
 * new display objects. Run-event messages are filtered by category and their content objects are
 * used directly, with an id built from the sequence number when the id is blank. The merge keeps
 * the checkpoint prefix before the first event message and appends the events. It then walks the
 * checkpoint again to put back scheduled-push cloned messages that the merged list lacks. Two
 * messages count as the same when their non-blank ids match, or when both are tool messages with
 * the same non-blank tool call id.
 */
package com.solberix.plugin.dora.agent.service.bridge;

import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeDisplayMessage;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunMessageEvent;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadCheckPoint;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Bridge 展示消息解析工具。
 */
public class AgentCoreBridgeDisplayMessageUtils {

    private AgentCoreBridgeDisplayMessageUtils() {
    }

    /**
     * Returns a new list, which is empty when the checkpoint, its values or its message list is
     * null. Each source message, including a null one, yields one display message, so the result
     * has the same size and order as the source.
     */
    public static List<AgentCoreBridgeDisplayMessage> copyCheckpointMessages(AgentCoreBridgeThreadCheckPoint checkpoint) {
        if (checkpoint == null
                || checkpoint.getValues() == null
                || checkpoint.getValues().getMessages() == null) {
            return new ArrayList<>();
        }
        return checkpoint.getValues().getMessages().stream()
                .map(AgentCoreBridgeDisplayMessageUtils::toDisplayMessage)
                .collect(Collectors.toList());
    }

    /**
     * An event is kept only if it is non-null, has content, and its category is blank or exactly
     * "message". Any other category, such as a status event, is skipped.
     */
    public static List<AgentCoreBridgeDisplayMessage> toDisplayMessages(List<AgentCoreBridgeRunMessageEvent> eventMessages) {
        if (CollectionUtils.isEmpty(eventMessages)) {
            return new ArrayList<>();
        }
        List<AgentCoreBridgeDisplayMessage> messages = new ArrayList<>();
        for (AgentCoreBridgeRunMessageEvent eventMessage : eventMessages) {
            if (eventMessage == null
                    || (!StringUtils.isBlank(eventMessage.getCategory())
                    && !StringUtils.equals(eventMessage.getCategory(), "message"))
                    || eventMessage.getContent() == null) {
                continue;
            }
            AgentCoreBridgeDisplayMessage displayMessage = eventMessage.getContent();
            // A blank id becomes "run-event-" plus the sequence, so seq 7 gives "run-event-7" and
            // the message can later be matched by id. With no seq the id stays blank. The id is
            // set on the object returned by getContent.
            if (StringUtils.isBlank(displayMessage.getId()) && eventMessage.getSeq() != null) {
                displayMessage.setId("run-event-" + eventMessage.getSeq());
            }
            messages.add(displayMessage);
        }
        return messages;
    }

    /**
     * 合并 checkpoint 已确认消息和 run.event 增量消息。
     *
     * <p>找到首条增量消息在 checkpoint 中的位置后，保留其之前的 checkpoint 前缀并拼接增量消息，
     * 避免同一批消息重复展示。</p>
     */
    public static List<AgentCoreBridgeDisplayMessage> mergeCheckpointAndRunEventMessages(String sessionId,
                                                                                       List<AgentCoreBridgeDisplayMessage> checkpointMessages,
                                                                                       List<AgentCoreBridgeDisplayMessage> eventMessages) {
        // With no events the result is a copy of the checkpoint list, or empty. With no checkpoint
        // it is a copy of the events.
        if (CollectionUtils.isEmpty(eventMessages)) {
            return CollectionUtils.isEmpty(checkpointMessages) ? new ArrayList<>() : new ArrayList<>(checkpointMessages);
        }
        if (CollectionUtils.isEmpty(checkpointMessages)) {
            return new ArrayList<>(eventMessages);
        }
        // Only the first event message is looked up. For example, checkpoint [A,B,C] and events
        // [C,D] give cutIndex 2.
        int cutIndex = findFirstEventMessageIndex(checkpointMessages, eventMessages.get(0));
        if (cutIndex < 0) {
            // 命中不到首条增量消息时只展示增量消息
            return new ArrayList<>(eventMessages);
        }
        FineLoggerFactory.getLogger().info("Merge display messages with checkpoint prefix, " +
                        "sessionId={}, checkpointCount={}, eventCount={}, cutIndex={}, firstEventId={}, firstEventType={}",
                sessionId, checkpointMessages.size(), eventMessages.size(), cutIndex,
                eventMessages.get(0).getId(), eventMessages.get(0).getType());
        // Continuing the example, the prefix [A,B] plus the events gives [A,B,C,D]. Checkpoint
        // entries from cutIndex on are dropped unless the scheduled-push pass below restores them.
        List<AgentCoreBridgeDisplayMessage> mergedMessages = new ArrayList<>(checkpointMessages.subList(0, cutIndex));
        mergedMessages.addAll(eventMessages);
        return mergeCheckpointOnlyScheduledPushMessages(checkpointMessages, mergedMessages);
    }

    /**
     * 合并 scheduled push 克隆消息和 run.event 消息。
     *
     * <p>只存在于 checkpoint 中的 scheduled push 克隆消息按 checkpoint 中的相对位置补回合并结果。</p>
     */
    private static List<AgentCoreBridgeDisplayMessage> mergeCheckpointOnlyScheduledPushMessages(List<AgentCoreBridgeDisplayMessage> checkpointMessages,
                                                                                                List<AgentCoreBridgeDisplayMessage> mergedMessages) {
        List<AgentCoreBridgeDisplayMessage> result = new ArrayList<>();
        // Keys of everything already merged, so a cloned checkpoint message is restored only if no
        // merged message shares its id or tool call id.
        Set<String> mergedKeySet = buildMessageKeys(mergedMessages);
        int mergedIndex = 0;
        // Walks both lists in step. For example, checkpoint [A,B,P,C], where P is a cloned push,
        // and merged [A,B,C,D] gives: A and B match and are taken; P does not match C, so P is
        // inserted; C matches; D is appended after the loop. The result is [A,B,P,C,D].
        for (AgentCoreBridgeDisplayMessage checkpointMessage : checkpointMessages) {
            while (mergedIndex < mergedMessages.size()
                    && sameDisplayMessage(checkpointMessage, mergedMessages.get(mergedIndex))) {
                result.add(mergedMessages.get(mergedIndex));
                mergedIndex++;
            }
            if (isScheduledPushClonedMessage(checkpointMessage)
                    && !containsMessageKey(mergedKeySet, checkpointMessage)) {
                result.add(checkpointMessage);
                // Recording the inserted message's keys stops a later checkpoint entry with the
                // same id or tool call id from being inserted again.
                addMessageKeys(mergedKeySet, checkpointMessage);
            }
        }
        // Merged entries that were never matched in checkpoint order, such as events newer than
        // the checkpoint, keep their order at the end.
        while (mergedIndex < mergedMessages.size()) {
            result.add(mergedMessages.get(mergedIndex));
            mergedIndex++;
        }
        return result;
    }

    /**
     * A message is a clone only when additional kwargs holds a "scheduled_push" map whose
     * "enabled" or "cloned" entry is Boolean TRUE. A string "true" does not count.
     */
    private static boolean isScheduledPushClonedMessage(AgentCoreBridgeDisplayMessage message) {
        if (message == null || message.getAdditionalKwargs() == null) {
            return false;
        }
        Object scheduledPush = message.getAdditionalKwargs().get("scheduled_push");
        if (!(scheduledPush instanceof Map)) {
            return false;
        }
        Map<?, ?> scheduledPushMap = (Map<?, ?>) scheduledPush;
        return Boolean.TRUE.equals(scheduledPushMap.get("enabled"))
                || Boolean.TRUE.equals(scheduledPushMap.get("cloned"));
    }

    private static Set<String> buildMessageKeys(List<AgentCoreBridgeDisplayMessage> messages) {
        Set<String> keySet = new LinkedHashSet<>();
        if (CollectionUtils.isEmpty(messages)) {
            return keySet;
        }
        for (AgentCoreBridgeDisplayMessage message : messages) {
            addMessageKeys(keySet, message);
        }
        return keySet;
    }

    private static boolean containsMessageKey(Set<String> keySet, AgentCoreBridgeDisplayMessage message) {
        if (message == null) {
            return false;
        }
        if (StringUtils.isNotBlank(message.getId()) && keySet.contains("id:" + message.getId())) {
            return true;
        }
        return StringUtils.equals(message.getType(), "tool")
                && StringUtils.isNotBlank(message.getToolCallId())
                && keySet.contains("tool_call_id:" + message.getToolCallId());
    }

    /**
     * Keys are "id:<id>" for a non-blank id and, for tool messages, also "tool_call_id:<id>". This
     * mirrors the matching rules of sameDisplayMessage.
     */
    private static void addMessageKeys(Set<String> keySet, AgentCoreBridgeDisplayMessage message) {
        if (message == null) {
            return;
        }
        if (StringUtils.isNotBlank(message.getId())) {
            keySet.add("id:" + message.getId());
        }
        if (StringUtils.equals(message.getType(), "tool") && StringUtils.isNotBlank(message.getToolCallId())) {
            keySet.add("tool_call_id:" + message.getToolCallId());
        }
    }

    /**
     * A null source yields an empty display message rather than null, which keeps list positions
     * aligned with the checkpoint.
     */
    private static AgentCoreBridgeDisplayMessage toDisplayMessage(AgentCoreBridgeThreadCheckPoint.Message sourceMessage) {
        AgentCoreBridgeDisplayMessage displayMessage = new AgentCoreBridgeDisplayMessage();
        if (sourceMessage == null) {
            return displayMessage;
        }
        displayMessage.setType(sourceMessage.getType());
        displayMessage.setContent(sourceMessage.getContent());
        displayMessage.setId(sourceMessage.getId());
        displayMessage.setName(sourceMessage.getName());
        displayMessage.setToolCallId(sourceMessage.getToolCallId());
        displayMessage.setAdditionalKwargs(sourceMessage.getAdditionalKwargs());
        displayMessage.setToolCalls(toDisplayToolCalls(sourceMessage.getToolCalls()));
        return displayMessage;
    }

    /**
     * Returns null rather than an empty list when the source has no tool calls.
     */
    private static List<AgentCoreBridgeDisplayMessage.ToolCall> toDisplayToolCalls(List<AgentCoreBridgeThreadCheckPoint.ToolCall> sourceToolCalls) {
        if (CollectionUtils.isEmpty(sourceToolCalls)) {
            return null;
        }
        return sourceToolCalls.stream().map(source -> {
            AgentCoreBridgeDisplayMessage.ToolCall toolCall = new AgentCoreBridgeDisplayMessage.ToolCall();
            toolCall.setName(source.getName());
            toolCall.setArgs(source.getArgs());
            toolCall.setId(source.getId());
            return toolCall;
        }).collect(Collectors.toList());
    }

    /**
     * A linear scan that returns the first index matching by sameDisplayMessage, or -1 when
     * nothing matches.
     */
    private static int findFirstEventMessageIndex(List<AgentCoreBridgeDisplayMessage> checkpointMessages,
                                                  AgentCoreBridgeDisplayMessage firstEventMessage) {
        for (int i = 0; i < checkpointMessages.size(); i++) {
            if (sameDisplayMessage(checkpointMessages.get(i), firstEventMessage)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean sameDisplayMessage(AgentCoreBridgeDisplayMessage left,
                                              AgentCoreBridgeDisplayMessage right) {
        // Blank ids never match. Two id-less non-tool messages are therefore never the same, and
        // neither are tool messages with a blank tool call id.
        if (left == null || right == null) {
            return false;
        }
        if (StringUtils.isNotBlank(left.getId())
                && StringUtils.isNotBlank(right.getId())
                && StringUtils.equals(left.getId(), right.getId())) {
            return true;
        }
        return StringUtils.equals(left.getType(), "tool")
                && StringUtils.equals(right.getType(), "tool")
                && StringUtils.isNotBlank(left.getToolCallId())
                && StringUtils.isNotBlank(right.getToolCallId())
                && StringUtils.equals(left.getToolCallId(), right.getToolCallId());
    }
}

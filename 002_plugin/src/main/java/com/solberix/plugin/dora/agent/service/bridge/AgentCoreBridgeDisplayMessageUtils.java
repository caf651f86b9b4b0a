/*
 * Builds the message list shown for a session by combining checkpoint history with messages
 * replayed from run events. Checkpoint messages are copied into display beans, and run events are
 * filtered to message events and stamped with their sequence. The merge keeps the checkpoint
 * prefix before the first event message and appends every event message. It then puts back
 * scheduled-push messages that exist only in the checkpoint. Two messages count as the same when
 * they share a non-blank id, or when both are tool messages with the same non-blank tool call id,
 * and that rule drives the cut point, the interleaving and the de-duplication keys.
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
 * agent_core_bridge 展示消息合并工具。
 */
public class AgentCoreBridgeDisplayMessageUtils {

    private AgentCoreBridgeDisplayMessageUtils() {
    }

    /**
     * 将 checkpoint 消息复制为展示消息。
     */
    public static List<AgentCoreBridgeDisplayMessage> copyCheckpointMessages(AgentCoreBridgeThreadCheckPoint checkpoint) {
        // A missing checkpoint, values object or message list at any level gives a new empty,
        // mutable list rather than null.
        if (checkpoint == null || checkpoint.getValues() == null || checkpoint.getValues().getMessages() == null) {
            return new ArrayList<>();
        }
        // Null entries are not dropped: toDisplayMessage turns each one into an empty display
        // message, so the output has the same size and order as the checkpoint list.
        return checkpoint.getValues().getMessages().stream()
                .map(AgentCoreBridgeDisplayMessageUtils::toDisplayMessage)
                .collect(Collectors.toList());
    }

    /**
     * 解析回放事件中的 message 事件。
     */
    public static List<AgentCoreBridgeDisplayMessage> toDisplayMessages(List<AgentCoreBridgeRunMessageEvent> events) {
        if (CollectionUtils.isEmpty(events)) {
            return new ArrayList<>();
        }
        List<AgentCoreBridgeDisplayMessage> messages = new ArrayList<>();
        for (AgentCoreBridgeRunMessageEvent event : events) {
            // Because && binds tighter than ||, an event is kept when it is non-null and its
            // category is blank or exactly "message"; any other category skips it.
            if (event == null || StringUtils.isNotBlank(event.getCategory()) && !StringUtils.equals(event.getCategory(), "message")) {
                continue;
            }
            if (event.getContent() != null) {
                AgentCoreBridgeDisplayMessage message = event.getContent();
                // A blank id gets a fallback built from the sequence, for example seq 7 gives
                // "run-event-7", so the message can still be matched by id during the merge.
                if (StringUtils.isBlank(message.getId()) && event.getSeq() != null) {
                    message.setId("run-event-" + event.getSeq());
                }
                // The sequence is written even when null, replacing whatever seq the content
                // already carried.
                message.setSeq(event.getSeq());
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * 按首个 event 消息在 checkpoint 中的位置合并历史与回放消息。
     */
    public static List<AgentCoreBridgeDisplayMessage> mergeCheckpointAndRunEventMessages(
            String sessionId,
            List<AgentCoreBridgeDisplayMessage> checkpointMessages,
            List<AgentCoreBridgeDisplayMessage> eventMessages
    ) {
        // Each early return builds a new list, so callers may change the result without touching
        // the inputs.
        if (CollectionUtils.isEmpty(eventMessages)) {
            return CollectionUtils.isEmpty(checkpointMessages) ? new ArrayList<>() : new ArrayList<>(checkpointMessages);
        }
        if (CollectionUtils.isEmpty(checkpointMessages)) {
            return new ArrayList<>(eventMessages);
        }
        // Only the first event message decides the cut. For example, with checkpoint [A,B,C,D] and
        // events [C',E], where C' has C's id, cutIndex is 2 and the result starts as [A,B,C',E].
        int cutIndex = findFirstEventMessageIndex(checkpointMessages, eventMessages.get(0));
        // If the first event message is not found in the checkpoint, all checkpoint messages are
        // dropped, including scheduled-push ones, because the reinsertion step below is skipped.
        if (cutIndex < 0) {
            return new ArrayList<>(eventMessages);
        }
        FineLoggerFactory.getLogger().info(
                "Merge display messages with checkpoint prefix, sessionId={}, checkpointCount={}, eventCount={}, cutIndex={}, firstEventId={}, firstEventType={}",
                sessionId,
                checkpointMessages.size(),
                eventMessages.size(),
                cutIndex,
                eventMessages.get(0).getId(),
                eventMessages.get(0).getType()
        );
        // The matched checkpoint message and everything after it are excluded, so the event
        // version replaces them.
        List<AgentCoreBridgeDisplayMessage> merged = new ArrayList<>(checkpointMessages.subList(0, cutIndex));
        merged.addAll(eventMessages);
        return mergeCheckpointOnlyScheduledPushMessages(checkpointMessages, merged);
    }

    /**
     * 把 checkpoint 中独有的 scheduledPush 消息按 checkpoint 顺序补回结果。
     */
    private static List<AgentCoreBridgeDisplayMessage> mergeCheckpointOnlyScheduledPushMessages(
            List<AgentCoreBridgeDisplayMessage> checkpointMessages,
            List<AgentCoreBridgeDisplayMessage> mergedMessages
    ) {
        // Walks the checkpoint in order with a cursor into the merged list, emitting merged
        // entries as they match. Example: checkpoint [A,S,B] with S a scheduled push, merged
        // [A,B,E]. A matches and is emitted; S does not match B, so S is added; B then matches; E
        // is appended at the end. The result is [A,S,B,E].
        List<AgentCoreBridgeDisplayMessage> result = new ArrayList<>();
        // The key set grows as scheduled-push messages are added, so a checkpoint message that
        // repeats an id or tool call id is inserted only once.
        Set<String> mergedKeys = buildMessageKeys(mergedMessages);
        int mergedIndex = 0;
        for (AgentCoreBridgeDisplayMessage checkpointMessage : checkpointMessages) {
            // The cursor advances only while consecutive merged entries match the current
            // checkpoint message; entries that match nothing stay in order and are flushed by the
            // trailing loop.
            while (mergedIndex < mergedMessages.size()
                    && sameDisplayMessage(checkpointMessage, mergedMessages.get(mergedIndex))) {
                result.add(mergedMessages.get(mergedIndex));
                mergedIndex++;
            }
            // Checkpoint messages that are not scheduled-push clones are never inserted here; they
            // appear only if they were already in the merged list.
            if (!isScheduledPushClonedMessage(checkpointMessage) || containsMessageKey(mergedKeys, checkpointMessage)) {
                continue;
            }
            result.add(checkpointMessage);
            addMessageKeys(mergedKeys, checkpointMessage);
        }
        while (mergedIndex < mergedMessages.size()) {
            result.add(mergedMessages.get(mergedIndex));
            mergedIndex++;
        }
        return result;
    }

    /**
     * 识别定时推送的 clone 消息。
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
        // Only a Boolean true in either "enabled" or "cloned" counts; a string such as "true" does
        // not.
        return Boolean.TRUE.equals(scheduledPushMap.get("enabled")) || Boolean.TRUE.equals(scheduledPushMap.get("cloned"));
    }

    private static Set<String> buildMessageKeys(List<AgentCoreBridgeDisplayMessage> messages) {
        // Keys take the forms "id:<id>" and "tool_call_id:<toolCallId>", and the second form is
        // only used for messages of type "tool".
        Set<String> keys = new LinkedHashSet<>();
        if (CollectionUtils.isEmpty(messages)) {
            return keys;
        }
        for (AgentCoreBridgeDisplayMessage message : messages) {
            addMessageKeys(keys, message);
        }
        return keys;
    }

    private static boolean containsMessageKey(Set<String> keys, AgentCoreBridgeDisplayMessage message) {
        if (message == null) {
            return false;
        }
        // This mirrors addMessageKeys: a message is present if its non-blank id was recorded, or
        // if it is a tool message whose non-blank tool call id was recorded.
        return StringUtils.isNotBlank(message.getId()) && keys.contains("id:" + message.getId())
                || StringUtils.equals(message.getType(), "tool") && StringUtils.isNotBlank(message.getToolCallId())
                && keys.contains("tool_call_id:" + message.getToolCallId());
    }

    private static void addMessageKeys(Set<String> keys, AgentCoreBridgeDisplayMessage message) {
        if (message == null) {
            return;
        }
        if (StringUtils.isNotBlank(message.getId())) {
            keys.add("id:" + message.getId());
        }
        if (StringUtils.equals(message.getType(), "tool") && StringUtils.isNotBlank(message.getToolCallId())) {
            keys.add("tool_call_id:" + message.getToolCallId());
        }
    }

    /**
     * A null checkpoint message yields an empty bean instead of null, which keeps indices aligned
     * with the checkpoint list.
     */
    private static AgentCoreBridgeDisplayMessage toDisplayMessage(AgentCoreBridgeThreadCheckPoint.Message message) {
        AgentCoreBridgeDisplayMessage displayMessage = new AgentCoreBridgeDisplayMessage();
        if (message == null) {
            return displayMessage;
        }
        displayMessage.setType(message.getType());
        displayMessage.setContent(message.getContent());
        displayMessage.setId(message.getId());
        displayMessage.setName(message.getName());
        displayMessage.setToolCallId(message.getToolCallId());
        displayMessage.setAdditionalKwargs(message.getAdditionalKwargs());
        displayMessage.setToolCalls(toDisplayToolCalls(message.getToolCalls()));
        return displayMessage;
    }

    private static List<AgentCoreBridgeDisplayMessage.ToolCall> toDisplayToolCalls(
            List<AgentCoreBridgeThreadCheckPoint.ToolCall> toolCalls
    ) {
        // Null or empty tool call lists map to null rather than to an empty list.
        if (CollectionUtils.isEmpty(toolCalls)) {
            return null;
        }
        return toolCalls.stream().map(toolCall -> {
            AgentCoreBridgeDisplayMessage.ToolCall displayToolCall = new AgentCoreBridgeDisplayMessage.ToolCall();
            displayToolCall.setName(toolCall.getName());
            displayToolCall.setArgs(toolCall.getArgs());
            displayToolCall.setId(toolCall.getId());
            return displayToolCall;
        }).collect(Collectors.toList());
    }

    private static int findFirstEventMessageIndex(
            List<AgentCoreBridgeDisplayMessage> checkpointMessages,
            AgentCoreBridgeDisplayMessage firstEventMessage
    ) {
        // Linear scan where the first match wins, so with duplicate ids the earliest checkpoint
        // position becomes the cut.
        for (int i = 0; i < checkpointMessages.size(); i++) {
            if (sameDisplayMessage(checkpointMessages.get(i), firstEventMessage)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean sameDisplayMessage(
            AgentCoreBridgeDisplayMessage left,
            AgentCoreBridgeDisplayMessage right
    ) {
        if (left == null || right == null) {
            return false;
        }
        // Blank ids never match, so two id-less non-tool messages are never treated as the same
        // message.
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

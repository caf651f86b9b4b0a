/*
 * Lombok gives this context accessors, a builder and both constructors; the platform strategy
 * reads task, targetId, notifyUser and increaseUnread from it.
 */
package com.solberix.plugin.dora.agent.service.scheduled.delivery;

import com.solberix.plugin.dora.agent.bean.PushChannel;
import com.solberix.plugin.dora.agent.core.message.AgentChatMessageData;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * What a delivery strategy needs to deliver one scheduled push result to one target.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeliveryContext {

    private ScheduledPushTaskBean task;
    private PushChannel channel;
    private String targetId;
    private String generatedContent;
    private List<String> artifacts;
    private String executionRecordId;
    private List<AgentChatMessageData> chatHistory;
    private String sourceThreadId;
    private String sourceRunId;
    private String sourceQueryId;
    /**
     * The flags are boxed so null can mean the default; the platform strategy treats a null
     * notifyUser or increaseUnread as true.
     */
    private Boolean notifyUser;
    private Boolean increaseUnread;
}

/*
 * Carries a thread's displayed history, with its checkpoint, progressUi and messages, plus the
 * paging state for older messages. Lombok @Data generates the accessors, equals, hashCode and
 * toString.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeDisplayMessage;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadCheckPoint;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class SessionHistoryDTO {
    /**
     * Only this field is renamed, to thread_id; the others keep their Java names in JSON.
     */
    @JsonProperty("thread_id")
    private String threadId;
    private String progressUi;
    private AgentCoreBridgeThreadCheckPoint checkpoint;
    /**
     * Starts as an empty list, so it is serialized as [] rather than null unless a setter replaces
     * it.
     */
    private List<AgentCoreBridgeDisplayMessage> messages = new ArrayList<>();
    // 是否还有更早的历史消息可继续向上翻页。
    private Boolean hasMoreMessages;
    // 下一页往前查询的游标。
    private Long nextBeforeSeq;
}

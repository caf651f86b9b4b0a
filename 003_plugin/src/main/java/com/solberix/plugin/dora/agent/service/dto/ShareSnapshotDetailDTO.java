/*
 * Lombok data holder for a share's full contents: agent display info, shared items, thread
 * identifier, checkpoint and display messages.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeDisplayMessage;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadCheckPoint;
import com.solberix.plugin.dora.agent.service.share.ShareSnapshotItem;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ShareSnapshotDetailDTO {

    private String shareId;
    private AgentDisplayInfoDTO agentInfo;
    private List<ShareSnapshotItem> shareItems;
    /**
     * Jackson reads and writes this field under the JSON key thread_id.
     */
    @JsonProperty("thread_id")
    private String threadId;
    private AgentCoreBridgeThreadCheckPoint checkpoint;
    /**
     * A new instance starts with an empty list here rather than null.
     */
    private List<AgentCoreBridgeDisplayMessage> messages = new ArrayList<>();
}

/*
 * Describes a shared snapshot for display: share metadata such as the id, agentInfo, user name,
 * visibility, replay flag and creation time, the shared items, and the thread's checkpoint and
 * messages. Lombok @Data supplies the accessors, equals, hashCode and toString.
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
    private String userName;
    private String visibility;
    /**
     * A primitive boolean, so it is never null and defaults to false; Lombok names its getter
     * isReplayEnabled.
     */
    private boolean replayEnabled;
    private Long createdAt;
    private String progressUi;
    private List<ShareSnapshotItem> shareItems;
    /**
     * Only this field is renamed, to thread_id, in JSON.
     */
    @JsonProperty("thread_id")
    private String threadId;
    private AgentCoreBridgeThreadCheckPoint checkpoint;
    /**
     * Starts empty, so it serializes as [] unless replaced.
     */
    private List<AgentCoreBridgeDisplayMessage> messages = new ArrayList<>();
}

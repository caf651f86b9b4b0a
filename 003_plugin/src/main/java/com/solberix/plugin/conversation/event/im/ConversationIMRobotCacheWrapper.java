/*
 * Serializable so it can be sent between cluster nodes, with a fixed version id of 1. The all-args
 * order is clusterId, then the robot id.
 */
package com.solberix.plugin.conversation.event.im;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 集群内 IM 机器人创建/删除消息：发出消息的节点 id 和机器人 id
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConversationIMRobotCacheWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clusterId;

    private String id;
}

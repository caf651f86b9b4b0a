/*
 * Serializable with a fixed version id of 1. The all-args constructor takes the sending node's id
 * first, then the session id.
 */
package com.solberix.plugin.conversation.event.session;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 集群内会话缓存失效消息：发出消息的节点 id 和失效的会话 id
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SessionCacheInvalidateWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clusterId;

    private String sessionId;
}

package com.solberix.plugin.conversation.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;

/**
 * 缓存失效包装
 *
 */
@Data
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class CacheInvalidateWrapper implements Serializable {
    /**
     * 发起失效的集群节点id
     * 集群操作不操作本机使用
     */
    private String clusterId;

    /**
     * 失效缓存对应的主题id
     */
    private String subjectId;
}

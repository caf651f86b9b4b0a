/*
 * Payload naming the sending cluster node and the subject to evict.
 */
package com.solberix.plugin.conversation.event;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CacheInvalidateWrapper {
    private String clusterId;

    private String subjectId;
}

/*
 * Holds one BI resource node as a Lombok bean, which generates getters, setters, equals, hashCode
 * and toString, a builder, and both an empty and an all-fields constructor.
 */
package com.solberix.plugin.dora.agent.bean.datacenter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 表示一个BI里的资源
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BIEntryBean {

    /**
     * 节点id,报表为cptId，目录为folderId，业务包时为packageLogicId
     */
    private String nodeId;
    private String nodeName;
    private String pid;
    private String entryId;
    private int nodeType;
    private long sortIndex;
}

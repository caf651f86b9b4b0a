/*
 * Carries one node to add to a link (its source id, name, table entry id and link type), with
 * Lombok-generated accessors, constructors and builder.
 */
package com.solberix.plugin.dora.agent.service.datacenter.command;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AddNodeItem {
    /**
     * 链路添加的节点id
     */
    private String sourceId;
    /**
     * 链路添加的节点名
     */
    private String nodeName;
    /**
     * 链路添加的节点表id
     */
    private String entryId;
    /**
     * 链路类型
     */
    private Integer analysisType;
}

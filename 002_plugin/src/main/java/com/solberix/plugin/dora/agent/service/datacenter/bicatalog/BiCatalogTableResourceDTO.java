/*
 * Lombok generates accessors, equals, hashCode, a builder and both constructors, so instances are
 * mutable and compared by all eleven fields.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 公共 BI 表的内部数据结构，供 BI 目录相关的各个 service 之间传递。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BiCatalogTableResourceDTO {
    private String nodeId;
    private String datasourceId;
    private String nodeName;
    private String tableName;
    private String transferName;
    private Integer tableType;
    private String engineType;
    private String packageId;
    private String folderId;
    private Long configUpdateTime;
    /**
     * A primitive boolean, so it is false when built without a value, unlike the nullable boxed
     * fields above.
     */
    private boolean selected;
}

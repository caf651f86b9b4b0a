/*
 * Mutable holder pairing one binding with its node, datasource, subject and folder details, with
 * Lombok @Data generating accessors, equals, hashCode and toString, and no validation.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.Data;

/**
 * OpenClaw 数据源绑定 DTO
 *
 */
@Data
public class OpenClawDatasourceBindingDTO {
    private String bindingId;
    private String sourceId;
    private String nodeName;
    private String nodeType;
    private String entryId;
    private String datasourceId;
    private String datasourceName;
    private String datasourceDescription;
    private String datasourceType;
    private String datasourceStatus;
    /**
     * Boxed Integer, so an unset count stays null rather than zero.
     */
    private Integer schemaFieldsCount;
    private String subjectId;
    private String subjectName;
    private String folderId;
    private String folderPath;
}

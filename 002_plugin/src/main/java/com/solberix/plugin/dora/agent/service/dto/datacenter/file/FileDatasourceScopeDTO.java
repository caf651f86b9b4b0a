package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file datasource node a semantic config applies to.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileDatasourceScopeDTO {

    private String nodeId;
    private String sourceId;
    private String nodeName;
}

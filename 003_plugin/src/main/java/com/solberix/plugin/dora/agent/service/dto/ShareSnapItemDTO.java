/*
 * Lombok-generated accessors carry one query's identifier, thinking flag and query details.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

@Data
public class ShareSnapItemDTO {

    private String queryId;
    private boolean includeThinking;
    private QueryItemDTO queryInfo;
}

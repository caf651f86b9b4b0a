package com.solberix.plugin.dora.agent.service.dto.dataquery;

import lombok.Data;

import java.util.Map;

/**
 * A datasource the user selected in the chat, with its type and extra attributes.
 */
@Data
public class SelectedDatasourceDTO {

    private String sourceId;
    private String type;
    private String name;
    private Map<String, Object> attributes;
}

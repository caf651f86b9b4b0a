package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

/**
 * A resource a query produced, as the API shows it; type is the type code.
 */
@Data
public class QueryResourceReferenceDTO {

    private String id;
    private String type;
    private String payload;
}

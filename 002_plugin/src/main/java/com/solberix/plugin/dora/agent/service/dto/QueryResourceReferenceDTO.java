package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

@Data
public class QueryResourceReferenceDTO {
}

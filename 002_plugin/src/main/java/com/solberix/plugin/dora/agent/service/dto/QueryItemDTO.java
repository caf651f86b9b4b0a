package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

@Data
public class QueryItemDTO {

    private String id;

    private String type;

    private String likeType;
}

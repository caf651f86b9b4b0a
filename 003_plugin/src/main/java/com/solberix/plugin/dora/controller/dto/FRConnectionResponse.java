package com.solberix.plugin.dora.controller.dto;

import com.solberix.plugin.dora.agent.entity.fr.FRConnectionEntity;
import lombok.Data;

@Data
public class FRConnectionResponse {
    private String id;
    private String name;
    private String baseUrl;
    private String cspHint;

    /**
     * Copies only the public connection fields, so the entity itself never leaves the controller.
     */
    public static FRConnectionResponse from(FRConnectionEntity entity) {
        FRConnectionResponse resp = new FRConnectionResponse();
        resp.setId(entity.getId());
        resp.setName(entity.getName());
        resp.setBaseUrl(entity.getBaseUrl());
        resp.setCspHint(entity.getCspHint());
        return resp;
    }
}

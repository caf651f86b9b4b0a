package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class LLMConfigRequest {

    private String id;

    private String apiKey;

    private String scope;

    private String protocol;

    private String endPoint;

    private String apiVersion;
}

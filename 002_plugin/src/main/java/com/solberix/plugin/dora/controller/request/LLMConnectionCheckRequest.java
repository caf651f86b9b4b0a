package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class LLMConnectionCheckRequest {

    private String id;

    private String name;

    private String configSource;

    private String stage;
}

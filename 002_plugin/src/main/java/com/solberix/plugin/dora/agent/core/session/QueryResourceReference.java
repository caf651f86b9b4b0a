package com.solberix.plugin.dora.agent.core.session;

import lombok.Data;

@Data
public class QueryResourceReference {

    private String id;

    private String type;

    private String payload;
}

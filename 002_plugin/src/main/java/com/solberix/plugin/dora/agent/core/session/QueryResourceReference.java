package com.solberix.plugin.dora.agent.core.session;

import lombok.Data;

/**
 * A resource a query produced, such as a report, kept with the session; the payload is its JSON.
 */
@Data
public class QueryResourceReference {

    private String id;
    private QueryResourceReferenceType type;
    private String payload;
}

package com.solberix.plugin.dora.controller.request;

import lombok.Data;

import java.util.Map;

/**
 * Body of changing the summary sections of a memory, keyed by section name.
 */
@Data
public class UserMemorySummariesUpdateRequest {

    private Map<String, UserMemorySummarySectionRequest> user;
    private Map<String, UserMemorySummarySectionRequest> history;
}

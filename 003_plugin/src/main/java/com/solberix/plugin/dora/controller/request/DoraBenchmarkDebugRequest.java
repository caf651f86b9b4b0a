package com.solberix.plugin.dora.controller.request;

import lombok.Data;

/**
 * Benchmark debug request.
 */
@Data
public class DoraBenchmarkDebugRequest {
    /** Published Agent ID */
    private String agentId;
    /** Query text */
    private String query;
    /** Subject ID (optional) */
    private String subjectId;
    /** Existing session ID (optional) */
    private String sessionId;
    /** Whether to auto-select in disambiguation */
    private Boolean autoDisambiguate;
    /** Whether to enable deep analysis */
    private Boolean thinkingEnabled;
}

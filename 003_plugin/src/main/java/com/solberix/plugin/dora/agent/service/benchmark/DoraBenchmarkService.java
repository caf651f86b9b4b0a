/*
 * Contract for running a single benchmark query against an agent and returning a debug result.
 */
package com.solberix.plugin.dora.agent.service.benchmark;

import com.solberix.common.api.cell.user.authority.UserAuthority;

public interface DoraBenchmarkService {

    DoraBenchmarkDebugResult debugQuery(String agentId, String query, String subjectId,
                                        String sessionId, Boolean autoDisambiguate, Boolean thinkingEnabled,
                                        UserAuthority userAuthority);
}

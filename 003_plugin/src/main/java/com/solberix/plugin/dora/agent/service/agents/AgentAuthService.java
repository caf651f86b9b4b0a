/*
 * Declares the agent authorization operations, grouped into editing, reading, and publishing or
 * reachability configuration. Every method takes the caller's UserAuthority except
 * getAgentReachabilityRule, which looks up by agent id alone. The void check methods return
 * nothing, so their outcome cannot come back to the caller as a value.
 */
package com.solberix.plugin.dora.agent.service.agents;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityRuleDTO;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Unified Agent authorization entry.
 */
public interface AgentAuthService {

    // BEGIN: edit ops
    void checkAgentEditable(UserAuthority authority, AgentBean agent);

    void checkAgentEditable(UserAuthority authority, String agentId);
    // END: edit ops

    // BEGIN: read ops
    @NotNull
    AgentBean getAccessiblePublishedAgent(UserAuthority authority, String agentId);

    @NotNull
    AgentBean getAccessibleAgent(UserAuthority authority, String agentId);

    boolean userAgentAccessible(UserAuthority authority, String agentId);

    @NotNull
    Set<String> accessibleAgentIds(UserAuthority authority, Collection<String> agentIds);
    // END: read ops

    // BEGIN: publish / reach config
    boolean canPublish(UserAuthority authority, DoraResourceScope scope);

    void checkAgentPublishAuth(UserAuthority authority);

    void checkAgentReachedUserEditAuth(UserAuthority authority,
                                       DoraAgentReachabilityRuleDTO reachabilityDTO,
                                       String creatorId);

    DoraAgentReachabilityRuleDTO getAgentReachabilityRule(String agentId);
    // END: publish / reach config
}

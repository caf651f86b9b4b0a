/*
 * Declares the user memory operations for published agents: reading memory, creating, updating and
 * deleting facts, replacing summaries, and clearing memory. Most operations come in pairs: a self
 * form that acts on the caller's own memory and an Admin form that takes a targetUserId. In
 * FineUserMemoryService, the Admin form requires super-administrator capability before anything
 * else.
 */
package com.solberix.plugin.dora.agent.service.memory;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.dto.memory.UserMemoryClearDTO;
import com.solberix.plugin.dora.agent.service.dto.memory.UserMemoryDTO;

import java.util.Map;

public interface UserMemoryService {

    UserMemoryDTO getAgentMemory(UserAuthority userAuthority, String agentId);

    UserMemoryDTO getAdminAgentMemory(UserAuthority userAuthority, String targetUserId, String agentId);

    /**
     * Toggles the beta memory-management feature flag globally, not per user or per agent. Like the
     * Admin forms, only an administrator may do it.
     */
    void setMemoryManagementEnabled(UserAuthority userAuthority, boolean enabled);

    /**
     * In FineUserMemoryService, a blank content is rejected, and a null category or confidence
     * defaults to "context" and 0.5.
     */
    UserMemoryDTO createFact(UserAuthority userAuthority, String agentId, String content, String category,
                             Double confidence);

    UserMemoryDTO createAdminFact(UserAuthority userAuthority, String targetUserId, String agentId,
                                  String content, String category, Double confidence);

    /**
     * On update, nulls are not defaulted and a null content skips the content check; factId must
     * not be blank.
     */
    UserMemoryDTO updateFact(UserAuthority userAuthority, String agentId, String factId, String content,
                             String category, Double confidence);

    UserMemoryDTO updateAdminFact(UserAuthority userAuthority, String targetUserId, String agentId, String factId,
                                  String content, String category, Double confidence);

    /**
     * In FineUserMemoryService, each summary is limited to 4000 characters, and entries with blank
     * keys are dropped.
     */
    UserMemoryDTO updateSummaries(UserAuthority userAuthority, String agentId,
                                  Map<String, String> user, Map<String, String> history);

    UserMemoryDTO updateAdminSummaries(UserAuthority userAuthority, String targetUserId, String agentId,
                                       Map<String, String> user, Map<String, String> history);

    UserMemoryDTO deleteFact(UserAuthority userAuthority, String agentId, String factId);

    UserMemoryDTO deleteAdminFact(UserAuthority userAuthority, String targetUserId, String agentId, String factId);

    UserMemoryClearDTO clearAgentMemory(UserAuthority userAuthority, String agentId);

    UserMemoryClearDTO clearAdminAgentMemory(UserAuthority userAuthority, String targetUserId, String agentId);

    /**
     * Has no Admin form and takes no agentId; it clears the caller's memory for all agents at
     * once.
     */
    UserMemoryClearDTO clearAllAgentMemories(UserAuthority userAuthority);
}

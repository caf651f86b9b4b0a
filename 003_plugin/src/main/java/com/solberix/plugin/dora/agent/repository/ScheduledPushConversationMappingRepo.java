/*
 * Links scheduled push tasks to conversations per owner, where an owner is a ConversationOwnerType
 * plus an owner id. Mappings are found by task and owner, by task, by conversation ids, or as one
 * user's private unread list, and are deleted by task or by conversation.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.enums.ConversationOwnerType;
import com.solberix.plugin.dora.agent.entity.ScheduledPushConversationMappingEntity;

import java.util.List;

public interface ScheduledPushConversationMappingRepo {

    void save(ScheduledPushConversationMappingEntity entity);

    void update(ScheduledPushConversationMappingEntity entity);

    /**
     * Marks many mappings read at once with one shared updatedAt.
     */
    void batchMarkRead(List<String> ids, long updatedAt);

    /**
     * Returns a single mapping, so the task, owner type and owner id together pick one
     * conversation.
     */
    ScheduledPushConversationMappingEntity findByTaskAndOwner(String taskId, ConversationOwnerType ownerType, String ownerId);

    List<ScheduledPushConversationMappingEntity> findByTaskId(String taskId);

    List<ScheduledPushConversationMappingEntity> findByConversationIds(List<String> conversationIds);

    /**
     * Returns one user's private mappings that are unread; their ids can then go to batchMarkRead.
     */
    List<ScheduledPushConversationMappingEntity> findPrivateUnreadByUserId(String userId);

    /**
     * Deletion works from either side, by task or by conversation.
     */
    void deleteByTaskId(String taskId);

    void deleteByConversationId(String conversationId);
}

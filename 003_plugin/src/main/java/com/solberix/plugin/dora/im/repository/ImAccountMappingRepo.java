/*
 * Declares storage of IM account mappings, each linking an external identity to a doraUserName
 * within one channel type, with lookups from either side, listing and removal per channel, saving
 * and replacement.
 */
package com.solberix.plugin.dora.im.repository;

import com.solberix.plugin.dora.im.entity.ImAccountMappingEntity;

import java.util.List;

/**
 * channelType 说明：IM 渠道类型。
 */
public interface ImAccountMappingRepo {

    ImAccountMappingEntity findByExternalIdentity(String channelType, String externalIdentity);

    ImAccountMappingEntity findByDoraUserName(String channelType, String doraUserName);

    List<ImAccountMappingEntity> listByChannelType(String channelType);

    void removeByChannelType(String channelType);

    void save(ImAccountMappingEntity entity);

    /**
     * As implemented in FineImAccountMappingRepo, this clears rows matching either key before
     * adding.
     */
    void replaceUserMapping(ImAccountMappingEntity entity);

    void removeByExternalIdentity(String channelType, String externalIdentity);

    void removeByDoraUserName(String channelType, String doraUserName);
}

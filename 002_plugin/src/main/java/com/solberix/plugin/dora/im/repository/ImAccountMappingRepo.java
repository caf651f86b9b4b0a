/*
 * Declares storage for links between an external IM identity and a Dora user name within a channel
 * type: lookups from either side, listing and bulk removal per channel, and two ways to write. In
 * FineImAccountMappingRepo, save updates or inserts by channel and external identity, while
 * replaceUserMapping first clears every row that shares either side.
 */
package com.solberix.plugin.dora.im.repository;

import com.solberix.plugin.dora.im.entity.ImAccountMappingEntity;

import java.util.List;
import java.util.Set;

/**
 * IM channel identity mapping records.
 */
public interface ImAccountMappingRepo {

    ImAccountMappingEntity findByExternalIdentity(String channelType, String externalIdentity);

    ImAccountMappingEntity findByDoraUserName(String channelType, String doraUserName);

    List<ImAccountMappingEntity> findByDoraUserNameAndChannelTypes(String doraUserName, Set<String> channelTypes);

    List<ImAccountMappingEntity> listByChannelType(String channelType);

    void removeByChannelType(String channelType);

    void save(ImAccountMappingEntity entity);

    void replaceUserMapping(ImAccountMappingEntity entity);

    void removeByExternalIdentity(String channelType, String externalIdentity);

    void removeByDoraUserName(String channelType, String doraUserName);
}

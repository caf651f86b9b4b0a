/*
 * Declares reading user match mode configuration records for one channel type or for a set of
 * types, and saving a record.
 */
package com.solberix.plugin.dora.im.repository;

import com.solberix.plugin.dora.im.entity.ImUserMatchModeConfigEntity;

import java.util.List;
import java.util.Set;

/**
 * IM channel user matching mode configuration.
 */
public interface ImUserMatchModeConfigRepo {

    ImUserMatchModeConfigEntity findByChannelType(String channelType);

    List<ImUserMatchModeConfigEntity> listByChannelTypes(Set<String> channelTypes);

    void save(ImUserMatchModeConfigEntity entity);
}

/*
 * Declares reading one user match mode configuration entity by channel type, and saving it.
 */
package com.solberix.plugin.dora.im.repository;

import com.solberix.plugin.dora.im.entity.ImUserMatchModeConfigEntity;

/**
 * channelType 说明：IM 渠道类型。
 */
public interface ImUserMatchModeConfigRepo {

    ImUserMatchModeConfigEntity findByChannelType(String channelType);

    void save(ImUserMatchModeConfigEntity entity);
}

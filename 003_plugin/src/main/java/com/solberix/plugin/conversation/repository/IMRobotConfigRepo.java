/*
 * Stores IM robot configurations keyed by config id: one call adds or updates, the others list all
 * configurations, fetch one as an `Optional`, or delete one by id.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;

import java.util.List;
import java.util.Optional;

public interface IMRobotConfigRepo {
    /**
     * 添加或更新IM机器人配置
     */
    void addOrUpdateIMRobotConfig(IMRobotConfigBean config);

    List<IMRobotConfigBean> getAllIMRobotConfigs();

    Optional<IMRobotConfigBean> getIMRobotConfigById(String configId);

    void deleteIMRobotConfig(String configId);
}

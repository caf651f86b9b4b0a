package com.solberix.plugin.ai.base.im;

import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;

import java.util.List;

/**
 * <p>
 * IM机器人管理类
 * </p>
 */
public interface IMRobotManager {

    /**
     * 创建并启动一个im机器人。
     *
     * @param configBean im机器人配置
     */
    void createAndStartIMRobot(IMRobotConfigBean configBean);

    /**
     * 获取指定id的im机器人。
     *
     * @param id im机器人id
     * @return im机器人
     */
    IMRobot getIMRobot(String id);

    /**
     * 获取所有im机器人id。
     *
     * @return 所有im机器人id
     */
    List<String> getIMRobotIds();

    /**
     * 删除im机器人。
     *
     * @param id im机器人id
     */
    void deleteIMRobot(String id);

    /**
     * 获取自建应用accessToken
     *
     * @param id im机器人id
     * @return accessToken
     */
    String getAccessToken(String id);

    /**
     * 集群环境下，订阅im机器人的创建和删除事件
     */
    void registerListener();

    /**
     * 集群环境下，取消订阅im机器人的创建和删除事件
     */
    void unregisterListener();

    /**
     * 关闭定时刷新token的scheduler
     */
    void shutdownScheduler();
}

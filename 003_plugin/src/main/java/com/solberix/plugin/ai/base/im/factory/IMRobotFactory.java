package com.solberix.plugin.ai.base.im.factory;

import com.solberix.plugin.ai.base.im.IMRobot;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.bean.config.im.IMRobotType;
import com.solberix.plugin.conversation.bean.config.im.IMType;

/**
 * IM机器人(robot)工厂
 */
public interface IMRobotFactory {

    /**
     * 创建机器人
     *
     * @param imRobotType 机器人类型
     * @param configBean  机器人配置
     * @return 创建的机器人
     */
    IMRobot createRobot(IMRobotType imRobotType, IMRobotConfigBean configBean);

    /**
     * 获取IMType
     *
     * @return IMType
     */
    IMType getType();
}

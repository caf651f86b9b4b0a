package com.solberix.plugin.ai.base.im;

/**
 * getAccessToken may call the platform on every invocation; FineIMRobotManager caches the result
 * per robot id.
 */
public interface IMRobot {
    /**
     * 获取im机器人的唯一标识
     *
     * @return id
     */
    String getId();

    /**
     * 启动im机器人
     */
    void start();

    /**
     * 关闭im机器人
     */
    void shutdown();

    /**
     * 获取accessToken，用于机器人的身份验证，秘钥等，具体名称取决于具体的IM平台
     *
     * @return accessToken
     */
    String getAccessToken();
}

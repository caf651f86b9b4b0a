package com.solberix.plugin.dora.agent.core;

/**
 * 用户画像接口
 */
@Deprecated
public interface UserProfile {

    /**
     * 获取用户画像文本信息
     * @return 用户画像
     */
    String getUserProfile();
}

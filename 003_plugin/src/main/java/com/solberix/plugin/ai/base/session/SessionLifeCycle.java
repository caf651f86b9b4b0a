package com.solberix.plugin.ai.base.session;

/**
 * 会话生命周期接口，定义会话打开和关闭方法
 */
public interface SessionLifeCycle {

    /**
     * 会话打开
     */
    void open();

    /**
     * 会话关闭并回收资源
     */
    void close();
}

package com.solberix.plugin.conversation.service;

/**
 * 用于清除本地缓存重新进行同步
 */
public interface ConversationInvalidateCacheService {

    /**
     * 清除主题配置缓存
     */
    void invalidateCache(String subjectId);

    /**
     * 设置监听
     */
    void registerListener();

    /**
     * 取消监听
     */
    void unregisterListener();
}

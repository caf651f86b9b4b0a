package com.solberix.plugin.conversation.persist;

import java.util.Optional;
import java.util.Set;

/**
 * @project: BI
 * @description: 持久化接口
 */
public interface ConversationObjectPersistence<T> {

    /**
     * 持久化对象
     *
     * @param object 对象
     */
    void persist(T object, String key);

    /**
     * 获取持久化路径
     *
     * @return 持久化路径
     */
    String getPersistPath();

    /**
     * 删除对象
     *
     * @param key 对象
     */
    void delete(String key);

    /**
     * 根据 key 获取对象
     *
     * @param key key
     * @return 对象
     */
    Optional<T> get(String key);

    /**
     * 检查 key 是否存在
     *
     * @param key key
     * @return 是否存在
     */
    boolean exist(String key);

    /**
     * 当前存在的对象
     *
     * @return 当前存在的对象
     */
    Set<String> currentPersistedObjects();
}

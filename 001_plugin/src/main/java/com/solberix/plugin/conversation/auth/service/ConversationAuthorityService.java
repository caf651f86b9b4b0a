package com.solberix.plugin.conversation.auth.service;

/**
 * Checks whether a user holds conversation authority over the given entity.
 */
public interface ConversationAuthorityService {

    /**
     * 判断用户是否有权限
     *
     * @param userId   用户id
     * @param key 权限实体id
     * @return 是否有权限
     */
    boolean doesUserHasAuthority(String userId, String key);
}

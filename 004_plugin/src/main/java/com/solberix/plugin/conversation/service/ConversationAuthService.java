package com.solberix.plugin.conversation.service;

/**
 * 智能问答的系统权限验证
 */
public interface ConversationAuthService {
    /**
     * 判断用户是否有权使用智能问答
     *
     * @param userId 用户id
     * @return true：有权使用，false：无权使用
     */
    boolean hasAuthority(String userId);
}

/*
 * Declares boolean permission checks for the conversation plugin, each judging one UserAuthority;
 * implementations decide the answer and callers branch on it.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * 对外暴露一些权限的校验方法
 */
public interface ConversationAuthService {
    /**
     * 是否有问答权限
     *
     * @param userAuthority userAuthority
     */
    boolean hasQaAuthority(UserAuthority userAuthority);

    /**
     * 是否担有问答权限，以及是否能在管理后台进行【问答配置】的操作
     *
     * @param userAuthority userAuthority
     */
    boolean hasQaConfigAuthority(UserAuthority userAuthority);

    /**
     * Takes the user's UserAuthority and returns a boolean, like the other checks here.
     */
    boolean hasQaPreloadConfigAuthority(UserAuthority userAuthority);

    /**
     * 是否有管理后台AI小助手权限
     *
     * @return true表示有权限，false表示没有权限
     */
    boolean hasAIAssistantConfigAuth(UserAuthority userAuthority);

}

/*
 * Declares user lookups on the platform's User type. Two methods return plain lists, one commented
 * as for the admin and one for ordinary users. Two more are paged queries that take the platform's
 * page parameters and query condition. The common paged query also takes the current user's id.
 */
package com.solberix.plugin.conversation.service;

import com.fr.decision.authority.data.User;
import com.fr.decision.webservice.impl.user.UserPageQueryBasicParam;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.data.DataList;

import java.util.List;

public interface ConversationFindUserService {

    /**
     * 查询所有用户--Admin
     */
    List<User> findIntelligentQaUsers();

    /**
     * 查询所有普通用户
     */
    List<User> findIntelligentQaUsersExceptAdmin();


    /**
     * admin分页查询用户列表
     */
    DataList<User> adminFindPagedUsers(UserPageQueryBasicParam userPageQueryBasicParam, QueryCondition queryCondition);

    /**
     * common分页查询用户列表
     */
    DataList<User> commonFindPagedUsers(String currentUserId, UserPageQueryBasicParam userPageQueryBasicParam, QueryCondition queryCondition);
}

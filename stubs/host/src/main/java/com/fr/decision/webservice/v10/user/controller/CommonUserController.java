package com.fr.decision.webservice.v10.user.controller;

import com.fr.decision.authority.data.User;
import com.fr.decision.webservice.impl.user.UserPageQueryBasicParam;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.data.DataList;

/**
 * Host stand-in: the BI platform's CommonUserController, with only the members the plug-in calls.
 * A common user pages only through the users put under his management; the stand-in records no
 * such grants, so the page is empty.
 */
public class CommonUserController {

    public static final CommonUserController KEY = new CommonUserController();

    public DataList<User> findPageUsers(String userId, UserPageQueryBasicParam param, QueryCondition condition) throws Exception {
        return new DataList<>();
    }
}

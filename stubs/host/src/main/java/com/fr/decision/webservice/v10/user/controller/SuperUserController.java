package com.fr.decision.webservice.v10.user.controller;

import com.fr.decision.authority.AuthorityContext;
import com.fr.decision.authority.data.User;
import com.fr.decision.webservice.impl.user.UserPageQueryBasicParam;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.data.DataList;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Host stand-in: the BI platform's SuperUserController, with only the members the plug-in calls.
 * The super admin pages through all users that the condition selects.
 */
public class SuperUserController {

    public static final SuperUserController KEY = new SuperUserController();

    /**
     * One page of the users the condition selects whose user name or real name holds the keyword.
     * Pages start at 1; the total count is that of all matching users.
     */
    public DataList<User> findPageUsers(String userId, UserPageQueryBasicParam param, QueryCondition condition) throws Exception {
        String keyword = param.getKeyword();
        List<User> matched = AuthorityContext.getInstance().getUserController().find(condition).stream()
                .filter(user -> keyword == null || keyword.isEmpty()
                        || user.getUserName() != null && user.getUserName().contains(keyword)
                        || user.getRealName() != null && user.getRealName().contains(keyword))
                .collect(Collectors.toList());
        DataList<User> result = new DataList<>();
        result.setList(matched.stream()
                .skip((long) Math.max(param.getPage() - 1, 0) * param.getCount())
                .limit(param.getCount())
                .collect(Collectors.toList()));
        result.setTotalCount(matched.size());
        return result;
    }
}

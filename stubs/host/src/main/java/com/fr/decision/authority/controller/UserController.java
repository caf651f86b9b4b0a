package com.fr.decision.authority.controller;

import com.fr.decision.authority.base.constant.type.authority.AuthorityType;
import com.fr.decision.authority.data.User;
import com.fr.decision.authority.data.extra.ExtraPropertyKey;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.data.DataList;
import com.fr.stable.query.restriction.RestrictionFactory;
import host.MemoryQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Host stand-in: the BI platform's UserController (the user table of the authority layer), with only the
 * members the plug-in calls. The users are those of the host user service; conditions are evaluated for
 * real against them.
 */
public class UserController {

    public List<User> find(QueryCondition condition) throws Exception {
        return MemoryQuery.select(users(), condition, true);
    }

    /**
     * The user with this id, or null.
     */
    public User getById(String id) throws Exception {
        for (User user : users()) {
            if (user.getId() != null && user.getId().equals(id)) {
                return user;
            }
        }
        return null;
    }

    public List<User> findIn(String columnName, Collection<?> values, QueryCondition condition) throws Exception {
        condition.addRestriction(RestrictionFactory.in(columnName, values));
        return find(condition);
    }

    /**
     * The given columns of the users the condition selects, one array a user.
     */
    public List<Object[]> findColumns(QueryCondition condition, String[] columnNames) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (User user : find(condition)) {
            Object[] row = new Object[columnNames.length];
            for (int i = 0; i < columnNames.length; i++) {
                row[i] = MemoryQuery.read(user, columnNames[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The users that hold the product type key (or a key under it) among their extra properties.
     */
    public DataList<User> findByUserProductType(ExtraPropertyKey key, boolean withChildren, QueryCondition condition) throws Exception {
        List<User> matched = new ArrayList<>();
        for (User user : find(condition)) {
            if (user.getExtraPropertyMap() != null && user.getExtraPropertyMap().keySet().stream()
                    .anyMatch(k -> k.getKey().equals(key.getKey()) || withChildren && k.getKey().startsWith(key.getKey() + "."))) {
                matched.add(user);
            }
        }
        DataList<User> result = new DataList<>();
        result.setList(matched);
        result.setTotalCount(matched.size());
        return result;
    }

    /**
     * The users that hold an authority: the stand-in keeps no authority entries, so they are the
     * platform's users to whom the sample data set grants its rights (host.SampleData), among those
     * the condition selects.
     */
    public List<User> findByAuthority(String authorityId, String carrierId, QueryCondition condition, AuthorityType[] authorityTypes) throws Exception {
        List<User> holders = new ArrayList<>();
        for (User user : find(condition)) {
            if (host.SampleData.get().mayRead(user.getId()) || host.SampleData.get().mayRead(user.getUserName())) {
                holders.add(user);
            }
        }
        return holders;
    }

    private static List<User> users() {
        DecisionUserServiceProvider<?, ?, ?> service = DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class);
        return service == null ? new ArrayList<>() : service.getUserList();
    }
}

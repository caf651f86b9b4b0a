package com.fr.decision.service.authority;

import com.fr.decision.authority.base.constant.type.operation.OperationType;
import com.fr.decision.authority.data.User;
import com.fr.decision.webservice.bean.user.UserBean;
import com.fr.decision.webservice.bean.user.UserSearchBean;
import com.fr.decision.webservice.bean.user.UserUpdateBean;
import com.fr.decision.webservice.utils.CharLimitType;
import com.fr.decision.webservice.utils.controller.UserController;
import com.fr.decision.webservice.v10.user.event.DeleteUserEvent;
import com.fr.event.EventDispatcher;
import com.fr.stable.query.restriction.Restriction;
import host.MemoryQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's user service, with only the members the plug-in calls. Users
 * live in memory, in the order they were added. As on a fresh platform, the first user added
 * becomes the platform administrator. The current user of a request is the servlet container's
 * authenticated user (HttpServletRequest.getRemoteUser), looked up by user name. Deleting users
 * fires DeleteUserEvent.DELETE for each one.
 */
public class DecisionUserServiceProvider<T, T1, T2> {

    private final Map<String, UserBean> users = new LinkedHashMap<>();

    private final Set<String> adminIds = new LinkedHashSet<>();

    /**
     * Adds a user; the user name must be new. A user without an id gets a random one.
     */
    public synchronized void addUser(UserBean userBean) throws Exception {
        if (userBean == null || isEmpty(userBean.getUsername())) {
            throw new IllegalArgumentException("user name cannot be empty");
        }
        if (findByUserName(userBean.getUsername()) != null) {
            throw new IllegalArgumentException("user name already exists: " + userBean.getUsername());
        }
        UserBean stored = copy(userBean);
        if (isEmpty(stored.getId())) {
            stored.setId(UUID.randomUUID().toString());
        }
        users.put(stored.getId(), stored);
        if (adminIds.isEmpty()) {
            adminIds.add(stored.getId());
        }
    }

    /**
     * The host's log-in check: true when the user exists, is enabled and has this password.
     */
    public synchronized boolean checkPassword(String userName, String password) {
        UserBean stored = findByUserName(userName);
        return stored != null && stored.isEnable() && password != null && password.equals(stored.getPassword());
    }

    public synchronized UserBean getUser(String userId) throws Exception {
        UserBean stored = userId == null ? null : users.get(userId);
        return stored == null ? null : withoutPassword(stored);
    }

    /**
     * All users, in the order they were added.
     */
    public synchronized List<User> getUserList() {
        List<User> list = new ArrayList<>();
        for (UserBean stored : users.values()) {
            list.add(toUser(stored));
        }
        return list;
    }

    public synchronized User getUserByUserName(String userName) throws Exception {
        UserBean stored = findByUserName(userName);
        return stored == null ? null : toUser(stored);
    }

    /**
     * Changes the user name, real name, e-mail and mobile of the user with the bean's id; the
     * password and enabled state stay.
     */
    public synchronized void editUserInfo(UserBean userBean) throws Exception {
        UserBean stored = requireUser(userBean == null ? null : userBean.getId());
        if (!isEmpty(userBean.getUsername()) && !userBean.getUsername().equals(stored.getUsername())) {
            if (findByUserName(userBean.getUsername()) != null) {
                throw new IllegalArgumentException("user name already exists: " + userBean.getUsername());
            }
            stored.setUsername(userBean.getUsername());
        }
        stored.setRealName(userBean.getRealName());
        stored.setEmail(userBean.getEmail());
        stored.setMobile(userBean.getMobile());
    }

    public synchronized void resetPassword(UserBean userBean) throws Exception {
        requireUser(userBean == null ? null : userBean.getId()).setPassword(userBean.getPassword());
    }

    /**
     * Sets the user's enabled state to the given value.
     */
    public synchronized void forbidUser(String userId, boolean enable) throws Exception {
        requireUser(userId).setEnable(enable);
    }

    /**
     * Removes the users; unknown ids are skipped. Listeners of DeleteUserEvent.DELETE are told
     * after the users are gone.
     */
    public void deleteUsers(UserUpdateBean updateBean) throws Exception {
        List<User> removed = new ArrayList<>();
        synchronized (this) {
            String[] ids = updateBean == null ? null : updateBean.getRemoveUserIds();
            if (ids == null) {
                return;
            }
            for (String id : ids) {
                UserBean stored = id == null ? null : users.remove(id);
                if (stored != null) {
                    adminIds.remove(id);
                    removed.add(toUser(stored));
                }
            }
        }
        for (User user : removed) {
            EventDispatcher.fire(DeleteUserEvent.DELETE, user);
        }
    }

    /**
     * The stand-in knows no per-type character limits, so every value passes.
     */
    public void checkByLimitType(String value, CharLimitType type) throws Exception {
    }

    public synchronized Set<String> getAdminIdSet() throws Exception {
        return new LinkedHashSet<>(adminIds);
    }

    public synchronized List<User> getAdminUserList() throws Exception {
        List<User> admins = new ArrayList<>();
        for (String id : adminIds) {
            admins.add(toUser(users.get(id)));
        }
        return admins;
    }

    /**
     * The id of the request's authenticated user, or null when the request carries none.
     */
    public synchronized String getCurrentUserId(HttpServletRequest request) throws Exception {
        UserBean stored = request == null ? null : findByUserName(request.getRemoteUser());
        return stored == null ? null : stored.getId();
    }

    /**
     * One page of users: "page", "total" (a Long) and "items" (UserBeans without passwords).
     */
    public Map<String, Object> getAllUsers(String currentUserId, UserController userController,
                                           UserSearchBean searchBean, boolean withExtraInfo) throws Exception {
        return search(searchBean, null);
    }

    /**
     * Like the four-argument form, keeping only the users the restriction (over the UserBean's
     * fields, for example "id") accepts.
     */
    public Map<String, Object> getAllUsers(String currentUserId, UserController userController,
                                           UserSearchBean searchBean, boolean withExtraInfo,
                                           Restriction restriction) throws Exception {
        return search(searchBean, restriction);
    }

    public Map<String, Object> getAllUsers(String currentUserName, UserSearchBean searchBean,
                                           boolean withExtraInfo, OperationType[] operationTypes) throws Exception {
        return search(searchBean, null);
    }

    private synchronized Map<String, Object> search(UserSearchBean searchBean, Restriction restriction) {
        String keyword = searchBean == null || searchBean.getKeyword() == null
                ? "" : searchBean.getKeyword().trim().toLowerCase(Locale.ROOT);
        boolean needAdmins = searchBean == null || searchBean.isNeedAdmins();
        List<UserBean> matched = new ArrayList<>();
        for (UserBean user : users.values()) {
            if (!needAdmins && adminIds.contains(user.getId())) {
                continue;
            }
            if (!keyword.isEmpty() && !contains(user.getUsername(), keyword) && !contains(user.getRealName(), keyword)) {
                continue;
            }
            if (restriction != null && !Boolean.TRUE.equals(MemoryQuery.test(user, restriction))) {
                continue;
            }
            matched.add(withoutPassword(user));
        }
        int page = searchBean == null || searchBean.getPage() <= 0 ? 1 : searchBean.getPage();
        int count = searchBean == null || searchBean.getCount() <= 0 ? matched.size() : searchBean.getCount();
        int from = (int) Math.min((long) (page - 1) * count, matched.size());
        int to = (int) Math.min((long) from + count, matched.size());
        Map<String, Object> result = new HashMap<>();
        result.put("page", page);
        result.put("total", (long) matched.size());
        result.put("items", new ArrayList<>(matched.subList(from, to)));
        return result;
    }

    private UserBean requireUser(String userId) {
        UserBean stored = userId == null ? null : users.get(userId);
        if (stored == null) {
            throw new IllegalArgumentException("user not found: " + userId);
        }
        return stored;
    }

    private UserBean findByUserName(String userName) {
        if (userName == null) {
            return null;
        }
        for (UserBean user : users.values()) {
            if (userName.equals(user.getUsername())) {
                return user;
            }
        }
        return null;
    }

    private static boolean contains(String value, String keyword) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(keyword);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static UserBean copy(UserBean source) {
        UserBean copy = new UserBean();
        copy.setId(source.getId());
        copy.setUsername(source.getUsername());
        copy.setRealName(source.getRealName());
        copy.setPassword(source.getPassword());
        copy.setEmail(source.getEmail());
        copy.setMobile(source.getMobile());
        copy.setEnable(source.isEnable());
        return copy;
    }

    private static UserBean withoutPassword(UserBean source) {
        UserBean copy = copy(source);
        copy.setPassword(null);
        return copy;
    }

    private static User toUser(UserBean source) {
        User user = new User();
        user.setId(source.getId());
        user.setUserName(source.getUsername());
        user.setRealName(source.getRealName());
        user.setEmail(source.getEmail());
        user.setMobile(source.getMobile());
        user.setEnable(source.isEnable());
        return user;
    }
}

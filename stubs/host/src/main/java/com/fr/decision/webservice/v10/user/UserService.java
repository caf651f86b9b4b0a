package com.fr.decision.webservice.v10.user;

import com.fr.decision.authority.data.User;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.decision.service.login.DecisionLoginServiceProvider;

import javax.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's UserService, with only the members the plug-in calls. The
 * user is the logged-in user of the request, looked up in the host user service.
 */
public class UserService {

    private static final UserService INSTANCE = new UserService();

    public static UserService getInstance() {
        return INSTANCE;
    }

    /**
     * The ids of the platform's admin users.
     */
    public List<String> getAdminUserIdList() throws Exception {
        return new ArrayList<>(DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class).getAdminIdSet());
    }

    public boolean isAdmin(String userId) {
        try {
            return userId != null && DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class).getAdminIdSet().contains(userId);
        } catch (Exception e) {
            return false;
        }
    }

    public User getUserByUserName(String userName) throws Exception {
        return DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class).getUserByUserName(userName);
    }

    public User getUserByRequestCookie(HttpServletRequest request) throws Exception {
        DecisionServiceManager services = DecisionServiceManager.getInstance();
        String userName = services.getService(DecisionLoginServiceProvider.class).getUserNameFromRequestCookie(request);
        return services.getService(DecisionUserServiceProvider.class).getUserByUserName(userName);
    }
}

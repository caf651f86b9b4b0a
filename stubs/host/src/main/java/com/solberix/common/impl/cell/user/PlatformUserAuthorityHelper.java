package com.solberix.common.impl.cell.user;

import com.fr.decision.authority.data.User;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.decision.webservice.bean.user.UserBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.UserAuthorityContext;
import com.solberix.common.api.cell.user.authority.UserAuthorityHelper;
import com.solberix.common.api.cell.user.authority.UserInfo;
import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.common.api.cell.user.authority.structure.PointNode;

import javax.servlet.http.HttpServletRequest;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Host stand-in: the BI platform's PlatformUserAuthorityHelper, with only the members the plug-in calls.
 * Users come from the host user service (DecisionUserServiceProvider); the platform's administrators are
 * admins. The stand-in holds no resource authority settings: a known user may use every pack and point,
 * an unknown user none. Tokens are not issued by this stand-in, so a token gives the unknown user.
 */
public class PlatformUserAuthorityHelper implements UserAuthorityHelper {

    private final UserAuthorityContext context = new UserAuthorityContext();

    @Override
    public UserAuthority construct(String userId) {
        try {
            UserBean user = userService().getUser(userId);
            return user == null ? constructUnknown() : authority(user.getId(), user.getUsername(), user.getRealName());
        } catch (Exception e) {
            return constructUnknown();
        }
    }

    @Override
    public UserAuthority construct(HttpServletRequest httpServletRequest) {
        return constructByUserName(httpServletRequest == null ? null : httpServletRequest.getRemoteUser());
    }

    @Override
    public UserAuthority constructByUserName(String userName) {
        try {
            User user = userName == null ? null : userService().getUserByUserName(userName);
            return user == null ? constructUnknown() : authority(user.getId(), user.getUserName(), user.getRealName());
        } catch (Exception e) {
            return constructUnknown();
        }
    }

    @Override
    public UserAuthority constructByToken(String token) {
        return constructUnknown();
    }

    @Override
    public UserAuthority constructAdministrator() {
        try {
            List<User> admins = userService().getAdminUserList();
            if (!admins.isEmpty()) {
                User admin = admins.get(0);
                return new PlatformUserAuthority(admin.getId(), admin.getUserName(), admin.getRealName(), true, true);
            }
        } catch (Exception ignored) {
            // no user service: no administrator
        }
        return constructUnknown();
    }

    @Override
    public UserAuthority tryPromoteToAdministrator(UserAuthority userAuthority) {
        return userAuthority == null || !userAuthority.isAdmin() ? userAuthority : userAuthority.tryPromoteToAdmin();
    }

    @Override
    public UserAuthority tryPromoteToAdministratorForce(UserAuthority userAuthority) {
        return userAuthority == null ? null : userAuthority.tryPromoteToAdmin();
    }

    @Override
    public UserAuthority constructUnknown() {
        return new PlatformUserAuthority(null, null, null, false, false);
    }

    @Override
    public UserAuthorityContext getContext() {
        return context;
    }

    private UserAuthority authority(String id, String userName, String realName) throws Exception {
        boolean admin = userService().getAdminIdSet().contains(id);
        return new PlatformUserAuthority(id, userName, realName, admin, true);
    }

    private static DecisionUserServiceProvider<?, ?, ?> userService() {
        return DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class);
    }

    private final class PlatformUserAuthority implements UserAuthority, UserInfo {
        private final String userId;
        private final String userName;
        private final String realName;
        private final boolean admin;
        private final boolean known;

        private PlatformUserAuthority(String userId, String userName, String realName, boolean admin, boolean known) {
            this.userId = userId;
            this.userName = userName;
            this.realName = realName;
            this.admin = admin;
            this.known = known;
        }

        @Override
        public String getUserId() {
            return userId;
        }

        @Override
        public String getUserName() {
            return userName;
        }

        @Override
        public boolean isAdmin() {
            return admin;
        }

        @Override
        public String getRealName() {
            return realName;
        }

        @Override
        public String getDisplayName() {
            return realName == null || realName.isEmpty() ? userName : realName;
        }

        @Override
        public UserInfo getInfo() {
            return this;
        }

        @Override
        public UserAuthorityHelper getHelper() {
            return PlatformUserAuthorityHelper.this;
        }

        @Override
        public Set<PointNode> getAvailablePoints(Collection<PointNode> nodes) {
            return known && nodes != null ? new LinkedHashSet<>(nodes) : Collections.emptySet();
        }

        @Override
        public UserAuthority tryPromoteToAdmin() {
            return new PlatformUserAuthority(userId, userName, realName, true, known);
        }

        @Override
        public boolean isAvailablePoint(PointNode pointNode) {
            return known;
        }

        @Override
        public boolean isAvailablePack(PackNode packNode) {
            return known;
        }

        @Override
        public boolean isManageablePack(PackNode packNode) {
            return known && admin;
        }

        @Override
        public Locale clientLocale() {
            return Locale.getDefault();
        }

        @Override
        public Locale userLocale() {
            return Locale.getDefault();
        }

        @Override
        public boolean isBIViewUser() {
            return known;
        }

        @Override
        public boolean isBIEditUser() {
            return known;
        }

        @Override
        public List<String> getCustomRoleNames() {
            return Collections.emptyList();
        }

        @Override
        public List<Map<String, String>> getDepartmentPosts() {
            return Collections.emptyList();
        }
    }
}

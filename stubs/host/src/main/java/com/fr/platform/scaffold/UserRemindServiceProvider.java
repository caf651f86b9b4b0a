package com.fr.platform.scaffold;

import com.fr.decision.webservice.bean.user.UserBean;
import com.fr.log.FineLoggerFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's service that tells users (by mail or message) about their new
 * account or changed password. No mail or message server is part of this program, so a reminder
 * is only logged, without the password.
 */
public class UserRemindServiceProvider {

    public void addUserRemind(HttpServletRequest request, UserBean user, String url) {
        FineLoggerFactory.getLogger().info("user remind skipped, no message server, userId={}, url={}", user == null ? null : user.getId(), url);
    }

    public void passwordChangedRemind(HttpServletRequest request, UserBean user, String url) {
        FineLoggerFactory.getLogger().info("password remind skipped, no message server, userId={}, url={}", user == null ? null : user.getId(), url);
    }
}

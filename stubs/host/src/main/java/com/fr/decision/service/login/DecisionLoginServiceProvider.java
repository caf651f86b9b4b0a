package com.fr.decision.service.login;

import com.fr.decision.webservice.bean.authentication.LoginClientBean;
import com.fr.decision.webservice.utils.DecisionStatusService;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.util.UUID;

/**
 * Host stand-in: the BI platform's DecisionLoginServiceProvider, with only the members the plug-in calls.
 */
public class DecisionLoginServiceProvider {

    /**
     * The cookie (and request attribute) that carries a login's token.
     */
    public static final String TOKEN = "fine_auth_token";

    /**
     * The stand-in has no login page of its own: a request is logged in when the servlet
     * container authenticated its user.
     */
    public boolean isLogged(HttpServletRequest request) {
        return request != null && request.getRemoteUser() != null;
    }

    /**
     * The request's user name; throws when the request carries no login.
     */
    public String getUserNameFromRequest(HttpServletRequest request) {
        String userName = request == null ? null : request.getRemoteUser();
        if (userName == null) {
            throw new IllegalStateException("request is not logged in");
        }
        return userName;
    }

    public String getUserNameFromRequestCookie(HttpServletRequest request) {
        return getUserNameFromRequest(request);
    }

    /**
     * Logs the platform user in (a sign-in module calls this once it trusts the user): a new token,
     * kept in the login store and set as the fine_auth_token cookie, with which later requests run
     * as that user. Answers the token.
     */
    public String login(HttpServletRequest request, HttpServletResponse response, String userName) {
        String token = UUID.randomUUID().toString();
        DecisionStatusService.loginStatusService().put(token, new LoginClientBean(token, userName));
        Cookie cookie = new Cookie(TOKEN, token);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
        return token;
    }

    /**
     * The user of a login token, or null when the token is unknown or ended.
     */
    public String getUserNameFromToken(String token) {
        Object login = DecisionStatusService.loginStatusService().get(token);
        return login instanceof LoginClientBean ? ((LoginClientBean) login).getUsername() : null;
    }

    /**
     * Ends the request's login: its token (the fine_auth_token attribute, else the cookie), the
     * container logout and the HTTP session.
     */
    public void logout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Object token = request.getAttribute(TOKEN);
        if (token == null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (TOKEN.equals(cookie.getName())) {
                    token = cookie.getValue();
                }
            }
        }
        if (token != null) {
            DecisionStatusService.loginStatusService().remove(token.toString());
            Cookie cookie = new Cookie(TOKEN, "");
            cookie.setPath("/");
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
        request.logout();
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }
}

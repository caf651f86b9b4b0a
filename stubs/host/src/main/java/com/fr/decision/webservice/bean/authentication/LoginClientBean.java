package com.fr.decision.webservice.bean.authentication;

/**
 * Host stand-in: the BI platform's LoginClientBean, with only the members the plug-in calls: one
 * login of a platform user, under its token.
 */
public class LoginClientBean {

    private final String token;

    private final String username;

    public LoginClientBean(String token, String username) {
        this.token = token;
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }
}

package com.fr.decision.inject;

import com.fr.decision.authority.data.User;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's DecisionInjectExtraInfoBuilder, with only the members the
 * plug-in calls. It collects the request, the user and the page path of a page to render.
 */
public class DecisionInjectExtraInfoBuilder {

    private HttpServletRequest request;
    private User user;
    private String pagePath;

    public static DecisionInjectExtraInfoBuilder builder() {
        return new DecisionInjectExtraInfoBuilder();
    }

    public DecisionInjectExtraInfoBuilder request(HttpServletRequest request) {
        this.request = request;
        return this;
    }

    public DecisionInjectExtraInfoBuilder user(User user) {
        this.user = user;
        return this;
    }

    public DecisionInjectExtraInfoBuilder pagePath(String pagePath) {
        this.pagePath = pagePath;
        return this;
    }

    /**
     * @return the built extra info: this builder, read through its getters
     */
    public DecisionInjectExtraInfoBuilder build() {
        return this;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public User getUser() {
        return user;
    }

    public String getPagePath() {
        return pagePath;
    }
}

package com.fr.decision.inject;

import com.fr.decision.authority.data.User;

import java.util.LinkedHashMap;
import java.util.Map;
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
     * @return the extra info: request, user and pagePath; absent ones are left out
     */
    public Map<String, Object> build() {
        Map<String, Object> info = new LinkedHashMap<>();
        if (request != null) {
            info.put("request", request);
        }
        if (user != null) {
            info.put("user", user);
        }
        if (pagePath != null) {
            info.put("pagePath", pagePath);
        }
        return info;
    }
}

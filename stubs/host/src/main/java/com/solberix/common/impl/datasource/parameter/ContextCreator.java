package com.solberix.common.impl.datasource.parameter;

import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's ContextCreator, with only the members the plug-in calls.
 */
public class ContextCreator {
    /**
     * The parameter values a user's queries are evaluated with, by parameter name.
     */
    public static Map<String, Object> createParameterContext(UserAuthority userAuthority) {
        Map<String, Object> parameters = new HashMap<>();
        if (userAuthority != null) {
            parameters.put("fine_username", userAuthority.getUserName());
        }
        return parameters;
    }
}

package com.fr.decision.webservice.utils;

import com.fr.decision.webservice.v10.user.UserService;

/**
 * Host stand-in: the BI platform's ControllerFactoryUtils, with only the members the plug-in calls.
 */
public class ControllerFactoryUtils {

    public static boolean isAdmin(String userId) {
        return UserService.getInstance().isAdmin(userId);
    }
}

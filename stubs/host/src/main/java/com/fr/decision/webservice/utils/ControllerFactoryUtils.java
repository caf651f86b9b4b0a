package com.fr.decision.webservice.utils;

/**
 * Host stand-in: the BI platform's ControllerFactoryUtils, with only the members the plug-in calls.
 */
public class ControllerFactoryUtils {

    public static boolean isAdmin(String userId) {
        return com.fr.decision.webservice.v10.user.UserService.getInstance().isAdmin(userId);
    }
}

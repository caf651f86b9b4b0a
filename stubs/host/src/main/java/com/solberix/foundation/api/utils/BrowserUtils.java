package com.solberix.foundation.api.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's BrowserUtils, with only the members the plug-in calls.
 */
public class BrowserUtils {
    /**
     * The value of the named cookie of the request, or null when the request has none.
     */
    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(name)) {
                return cookie.getValue();
            }
        }
        return null;
    }
}

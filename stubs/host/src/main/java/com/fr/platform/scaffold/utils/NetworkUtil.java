package com.fr.platform.scaffold.utils;

import com.fr.stable.web.Device;
import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's NetworkUtil, with only the members the plug-in calls.
 */
public class NetworkUtil {
    /**
     * The kind of device the request comes from, told by its User-Agent header.
     */
    public static Device getDevice(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        boolean mobile = userAgent != null && userAgent.matches("(?i).*(mobile|android|iphone|ipad|ipod).*");
        return new Device(mobile);
    }

    /**
     * The first address of X-Forwarded-For when a proxy set it, else the remote address.
     */
    public static String getIpAddr(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty()) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}

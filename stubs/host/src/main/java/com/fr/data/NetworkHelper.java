package com.fr.data;

import com.fr.stable.web.Device;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's NetworkHelper, with only the members the plug-in calls.
 */
public class NetworkHelper {

    /**
     * The request parameter, or null when it is missing.
     */
    public static String getHTTPRequestParameter(HttpServletRequest request, String name) {
        return request == null ? null : request.getParameter(name);
    }

    /**
     * A phone or tablet browser, told by its User-Agent header, counts as mobile.
     */
    public static Device getDevice(HttpServletRequest request) {
        String agent = request == null ? null : request.getHeader("User-Agent");
        boolean mobile = agent != null && (agent.contains("Mobile") || agent.contains("Android")
                || agent.contains("iPhone") || agent.contains("iPad"));
        return new Device(mobile);
    }
}

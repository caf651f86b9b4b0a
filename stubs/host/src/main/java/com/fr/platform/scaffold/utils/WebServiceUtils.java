package com.fr.platform.scaffold.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's WebServiceUtils, with only the members the plug-in calls.
 */
public class WebServiceUtils {

    /**
     * The absolute URL of a path under the platform's servlet: scheme, host, port, context path,
     * servlet path, then the path.
     */
    public static String getServiceFullUrl(HttpServletRequest request, String path) {
        StringBuilder url = new StringBuilder();
        url.append(request.getScheme()).append("://").append(request.getServerName());
        int port = request.getServerPort();
        if (port > 0 && port != 80 && port != 443) {
            url.append(':').append(port);
        }
        url.append(request.getContextPath()).append(request.getServletPath());
        if (path != null) {
            url.append(path);
        }
        return url.toString();
    }
}

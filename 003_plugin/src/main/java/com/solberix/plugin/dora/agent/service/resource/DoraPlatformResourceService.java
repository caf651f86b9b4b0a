/*
 * Contract for three methods that each turn an HTTP request and response into a page returned as a
 * String.
 */
package com.solberix.plugin.dora.agent.service.resource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface DoraPlatformResourceService {
    String getPlatformView(HttpServletRequest request, HttpServletResponse response);

    String getChatView(HttpServletRequest request, HttpServletResponse response);
    String getExploreView(HttpServletRequest request, HttpServletResponse response);
}

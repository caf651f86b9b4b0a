/*
 * Chooses a login filter for each request from the enable flag in the global passport config. When
 * it is on, the passport filter handles the request; when it is off, the default filter does. Both
 * delegates are built once per instance and reused, and the flag is read again on every call.
 */
package com.solberix.plugin.dora.passport.extension;

import com.solberix.plugin.dora.passport.DefaultPassportLoginFilter;
import com.solberix.plugin.dora.passport.PassportLoginFilter;
import com.solberix.plugin.dora.passport.config.DoraPassportConfig;
import com.solberix.plugin.dora.passport.filter.DoraPassportLoginFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfiguredPassportLoginFilter implements PassportLoginFilter {
    private final DoraPassportLoginFilter filter = new DoraPassportLoginFilter();
    private final PassportLoginFilter empty = new DefaultPassportLoginFilter();

    @Override
    public void doFilter(HttpServletRequest servletRequest,
                         HttpServletResponse servletResponse,
                         FilterChain filterChain) throws ServletException, IOException {
        if (!DoraPassportConfig.getInstance().getEnable()) {
            empty.doFilter(servletRequest, servletResponse, filterChain);
            // Returning here stops a request that the default filter has handled from also going
            // through the passport filter.
            return;
        }
        filter.doFilter(servletRequest, servletResponse, filterChain);
    }
}

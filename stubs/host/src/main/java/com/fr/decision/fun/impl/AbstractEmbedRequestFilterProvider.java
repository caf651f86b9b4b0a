package com.fr.decision.fun.impl;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;


/**
 * Host stand-in: the BI platform's AbstractEmbedRequestFilterProvider, with only the members the plug-in calls.
 */
public abstract class AbstractEmbedRequestFilterProvider {

    /**
     * Filters a platform request; the filter calls filterChain to let the request through.
     */
    public abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException;
}

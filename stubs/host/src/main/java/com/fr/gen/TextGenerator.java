package com.fr.gen;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the BI platform's TextGenerator, with only the members the plug-in calls. Generates the
 * text of a resource (e.g. a script) for a request.
 */
public interface TextGenerator {

    String text(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception;

    String mimeType();
}

package com.fr.web.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the BI platform's WebUtils, with only the members the plug-in calls.
 */
public class WebUtils {

    /**
     * The URL the browser asked for, query string included.
     */
    public static String getOriginalURL(HttpServletRequest request) {
        StringBuffer url = request.getRequestURL();
        String query = request.getQueryString();
        return query == null ? url.toString() : url.append('?').append(query).toString();
    }

    public static String getHTTPRequestParameter(HttpServletRequest request, String name) {
        return request == null ? null : request.getParameter(name);
    }

    /**
     * Writes the class-path template as HTML, with each ${name} replaced by its value.
     */
    public static void writeOutTemplate(String resource, HttpServletResponse response, Map<String, String> values)
            throws IOException {
        String text;
        try (InputStream in = WebUtils.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("template not found: " + resource);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace("${" + value.getKey() + "}", value.getValue() == null ? "" : value.getValue());
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(text);
    }
}

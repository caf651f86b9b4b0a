package com.solberix.dashboard.impl.helper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's FineExportUtils, with only the members the plug-in calls.
 */
public class FineExportUtils {
    /**
     * The file name encoded for a Content-Disposition header: URL-encoded UTF-8, with spaces as %20.
     */
    public static String getEncodedFileName(String fileName, HttpServletRequest request) {
        return URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
    }
}

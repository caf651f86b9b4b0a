package com.fr.decision.webservice.utils;

import java.util.Locale;
import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's WebServiceUtils, with only the members the plug-in calls.
 */
public class WebServiceUtils {
    /**
     * @return the request's locale as a language tag, e.g. "zh-CN"; the default locale without a request
     */
    public static String getLocale(HttpServletRequest request) {
        Locale locale = request == null || request.getLocale() == null ? Locale.getDefault() : request.getLocale();
        return locale.toLanguageTag();
    }
}

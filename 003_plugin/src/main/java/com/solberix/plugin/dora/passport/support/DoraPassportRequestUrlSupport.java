package com.solberix.plugin.dora.passport.support;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * URL helpers for the passport login filter and logout event.
 */
public final class DoraPassportRequestUrlSupport {
    private static final String PLATFORM_PATH = "/decision";
    private static final String PLATFORM_LOGIN_PATH = PLATFORM_PATH + "/login";
    private static final String UTF_8 = "UTF-8";

    private DoraPassportRequestUrlSupport() {
    }

    /**
     * The URL to come back to after signing in. A platform login page URL, for example
     * "http://h/webroot/decision/login?x=1", becomes the platform entry "http://h/webroot/decision",
     * so a signed-in user is not sent to the login page again. Any other URL is returned as is.
     */
    public static String getPlatformLoginUrl(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf(PLATFORM_LOGIN_PATH);
        if (index < 0) {
            return url;
        }
        return url.substring(0, index) + PLATFORM_PATH;
    }

    /**
     * Encodes every query parameter value, so template names with non-ASCII characters survive the
     * redirect. Values are decoded first, so an already encoded value is not encoded twice.
     */
    public static String getUrlParaEncode(String url) {
        if (url == null || url.indexOf('?') < 0) {
            return url;
        }
        int index = url.indexOf('?');
        List<String> pairs = new ArrayList<String>();
        for (String pair : splitQuery(url.substring(index + 1))) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                pairs.add(pair);
                continue;
            }
            pairs.add(pair.substring(0, eq + 1) + encode(decode(pair.substring(eq + 1))));
        }
        return url.substring(0, index + 1) + String.join("&", pairs);
    }

    /**
     * Drops the named query parameters, keeping the others in their order. The "?" goes too when no
     * parameter is left.
     */
    public static String removeParam(String url, String[] paramNames) {
        if (url == null || url.indexOf('?') < 0 || paramNames == null || paramNames.length == 0) {
            return url;
        }
        List<String> names = Arrays.asList(paramNames);
        int index = url.indexOf('?');
        List<String> kept = new ArrayList<String>();
        for (String pair : splitQuery(url.substring(index + 1))) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            if (!names.contains(name)) {
                kept.add(pair);
            }
        }
        String base = url.substring(0, index);
        return kept.isEmpty() ? base : base + "?" + String.join("&", kept);
    }

    private static List<String> splitQuery(String query) {
        List<String> pairs = new ArrayList<String>();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                pairs.add(pair);
            }
        }
        return pairs;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, UTF_8);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}

package com.solberix.plugin.conversation.i18n.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a localized template: each placeholder {0}, {1}, ... is replaced by the argument at that
 * index. Other text, quotes included, is kept as it is, and a placeholder without an argument
 * stays in the text.
 */
public class I18nTemplateUtil {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)}");

    private I18nTemplateUtil() {
    }

    public static String render(String template, String... params) {
        if (template == null || params == null || params.length == 0) {
            return template;
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            String replacement = index < params.length ? String.valueOf(params[index]) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}

/*
 * Normalizes the "quotes" list in chat parameters into at most five maps. Each map holds trimmed
 * text cut to 2000 characters, a source type of "message" or "artifact", and an optional source id
 * and name. normalizeParameters returns the caller's own map when no valid quote is found;
 * otherwise it returns a copy with the list replaced. extractPublicQuotes returns only the
 * normalized list.
 */
package com.solberix.plugin.dora.agent.service.chat.resource;

import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AgentChatQuoteSupport {

    public static final String QUOTES_KEY = "quotes";

    public static final String FIELD_TEXT = "text";
    public static final String FIELD_SOURCE_TYPE = "sourceType";
    public static final String FIELD_SOURCE_ID = "sourceId";
    public static final String FIELD_SOURCE_NAME = "sourceName";

    public static final String SOURCE_TYPE_MESSAGE = "message";
    public static final String SOURCE_TYPE_ARTIFACT = "artifact";

    private static final int MAX_QUOTE_TEXT_LENGTH = 2000;
    private static final int MAX_QUOTES = 5;

    private AgentChatQuoteSupport() {
    }

    /**
     * When no quote survives, the original map is returned untouched, so a raw "quotes" value with
     * no valid entries stays in place as it arrived.
     */
    public static Map<String, Object> normalizeParameters(final Map<String, Object> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return parameters;
        }
        final List<Map<String, Object>> normalizedQuotes = normalizeQuotes(parameters.get(QUOTES_KEY));
        if (normalizedQuotes.isEmpty()) {
            return parameters;
        }
        final Map<String, Object> result = new LinkedHashMap<String, Object>(parameters);
        result.put(QUOTES_KEY, normalizedQuotes);
        return result;
    }

    public static List<Map<String, Object>> extractPublicQuotes(final Map<String, Object> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return Collections.emptyList();
        }
        return normalizeQuotes(parameters.get(QUOTES_KEY));
    }

    /**
     * The cap counts only kept quotes, so skipped items do not use up slots. For example, with
     * seven items where the second is blank, items 1 and 3 to 6 are kept and the loop stops.
     */
    private static List<Map<String, Object>> normalizeQuotes(final Object rawQuotes) {
        if (!(rawQuotes instanceof List)) {
            return Collections.emptyList();
        }
        final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Object item : (List<?>) rawQuotes) {
            if (!(item instanceof Map)) {
                continue;
            }
            final Map<String, Object> quote = normalizeQuote((Map<?, ?>) item);
            if (!quote.isEmpty()) {
                result.add(quote);
            }
            if (result.size() >= MAX_QUOTES) {
                break;
            }
        }
        return result;
    }

    /**
     * Text is trimmed first, then cut to its first 2000 UTF-16 characters. Blank or non-string
     * text rejects the whole quote.
     */
    private static Map<String, Object> normalizeQuote(final Map<?, ?> raw) {
        String text = stringValue(raw.get(FIELD_TEXT));
        if (StringUtils.isEmpty(text)) {
            return Collections.emptyMap();
        }
        if (text.length() > MAX_QUOTE_TEXT_LENGTH) {
            text = text.substring(0, MAX_QUOTE_TEXT_LENGTH);
        }
        final Map<String, Object> quote = new LinkedHashMap<String, Object>();
        quote.put(FIELD_TEXT, text);
        quote.put(FIELD_SOURCE_TYPE, normalizeSourceType(stringValue(raw.get(FIELD_SOURCE_TYPE))));
        putString(quote, FIELD_SOURCE_ID, stringValue(raw.get(FIELD_SOURCE_ID)));
        putString(quote, FIELD_SOURCE_NAME, stringValue(raw.get(FIELD_SOURCE_NAME)));
        return quote;
    }

    /**
     * Matching ignores case, so "ARTIFACT" becomes "artifact", while null or any other value such
     * as "file" becomes "message".
     */
    private static String normalizeSourceType(final String sourceType) {
        if (sourceType != null) {
            final String lower = sourceType.toLowerCase();
            if (SOURCE_TYPE_ARTIFACT.equals(lower) || SOURCE_TYPE_MESSAGE.equals(lower)) {
                return lower;
            }
        }
        return SOURCE_TYPE_MESSAGE;
    }

    private static void putString(final Map<String, Object> target, final String key, final String value) {
        if (StringUtils.isNotEmpty(value)) {
            target.put(key, value);
        }
    }

    /**
     * Non-string and blank values become null; other strings are returned trimmed.
     */
    private static String stringValue(final Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        final String text = ((String) value).trim();
        return StringUtils.isEmpty(text) ? null : text;
    }
}

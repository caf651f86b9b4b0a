package com.solberix.plugin.conversation.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encodes characters outside the Basic Multilingual Plane as {U+xxxxxx} and decodes them back.
 */
public class UnicodeUtil {
    private static final Pattern FOUR_BYTE_PATTERN = Pattern.compile("[^\\u0000-\\uFFFF]", Pattern.UNICODE_CASE);
    private static final Pattern ENCODED_PATTERN = Pattern.compile("\\{U\\+([0-9A-Fa-f]{4,6})}");

    /**
     * Replaces every supplementary character with its {U+xxxxxx} form.
     *
     * @param text text to encode
     * @return the encoded text, or the input itself if nothing needs encoding
     */
    public static String encodeFourByteChars(String text) {
        if (text == null) {
            return null;
        }

        if (!FOUR_BYTE_PATTERN.matcher(text).find()) {
            return text;
        }

        Matcher matcher = FOUR_BYTE_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String chars = matcher.group();
            String codePointHex = getCodePointHex(chars);
            String replacement = "{U+" + codePointHex + "}";
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    /**
     * Restores characters encoded as {U+xxxxxx}.
     *
     * @param encodedText text containing {U+xxxxxx} sequences
     * @return the decoded text
     */
    public static String decodeFourByteChars(String encodedText) {
        if (encodedText == null) {
            return null;
        }

        Matcher matcher = ENCODED_PATTERN.matcher(encodedText);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String hexCode = matcher.group(1);
            try {
                int codePointValue = Integer.parseInt(hexCode, 16);
                String originalChar = new String(Character.toChars(codePointValue));
                matcher.appendReplacement(sb, Matcher.quoteReplacement(originalChar));
            } catch (Exception e) {
                // invalid code point: keep the sequence unchanged
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
            }
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    /**
     * Returns the upper-case hex code point of the first character.
     *
     * @param character the character
     * @return its code point in hex, or an empty string for empty input
     */
    private static String getCodePointHex(String character) {
        if (character == null || character.isEmpty()) {
            return "";
        }

        int codePoint = character.codePointAt(0);

        return Integer.toHexString(codePoint).toUpperCase();
    }

}

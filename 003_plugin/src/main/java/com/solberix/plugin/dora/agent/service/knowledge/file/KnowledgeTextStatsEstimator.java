/*
 * Counts non-whitespace code points and estimates a token count from them. Each Han, Hiragana,
 * Katakana or Hangul code point counts as one token, and every four other characters count as one.
 * Ten percent is then added and the total rounded up. The class is a stateless static utility that
 * returns results in an immutable Stats holder.
 */
package com.solberix.plugin.dora.agent.service.knowledge.file;

import com.fr.stable.StringUtils;

public final class KnowledgeTextStatsEstimator {

    private KnowledgeTextStatsEstimator() {
    }

    public static Stats estimate(String text) {
        if (StringUtils.isBlank(text)) {
            return new Stats(0, 0);
        }

        int textCharCount = 0;
        int cjkCharCount = 0;
        int nonCjkCharCount = 0;

        int index = 0;
        // Walks the text by code point rather than by char, so a supplementary character is
        // counted once.
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);

            if (Character.isWhitespace(codePoint)) {
                continue;
            }

            textCharCount++;
            if (isCjkCodePoint(codePoint)) {
                cjkCharCount++;
            } else {
                nonCjkCharCount++;
            }
        }

        // Example: 10 CJK and 9 other chars give 10 + (9+3)/4 = 13, and 13 × 1.1 = 14.3, which
        // rounds up to 15.
        int estimatedTokenCount = textCharCount == 0
                ? 0
                : (int) Math.ceil((cjkCharCount + ((nonCjkCharCount + 3) / 4)) * 1.1D);
        return new Stats(textCharCount, estimatedTokenCount);
    }

    /**
     * Classifies by Unicode script, so CJK punctuation, whose script is Common, counts as non-CJK.
     */
    private static boolean isCjkCodePoint(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return Character.UnicodeScript.HAN == script
                || Character.UnicodeScript.HIRAGANA == script
                || Character.UnicodeScript.KATAKANA == script
                || Character.UnicodeScript.HANGUL == script;
    }

    /**
     * Immutable result; only estimate can create one, since the constructor is private.
     */
    public static class Stats {
        private final int textCharCount;
        private final int estimatedTokenCount;

        private Stats(int textCharCount, int estimatedTokenCount) {
            this.textCharCount = textCharCount;
            this.estimatedTokenCount = estimatedTokenCount;
        }

        public int getTextCharCount() {
            return textCharCount;
        }

        public int getEstimatedTokenCount() {
            return estimatedTokenCount;
        }
    }
}

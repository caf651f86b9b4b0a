/*
 * Records, per column, which kinds of values were seen, then resolves each column to a single
 * ParsedColumnType name. Types arrive either already decided by the caller through collect, or as
 * strings through collectValue, which infers a type from the text. Per-column state grows on
 * demand. UNKNOWN input is dropped, so a column that only ever saw UNKNOWN, or was never
 * collected, resolves to UNKNOWN.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file.parser;

import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.List;

final class ParsedColumnTypeCollector {

    private final List<ColumnTypeState> states = new ArrayList<ColumnTypeState>();

    private ParsedColumnTypeCollector() {
    }

    static ParsedColumnTypeCollector create() {
        return new ParsedColumnTypeCollector();
    }

    void collect(int columnIndex, ParsedColumnType type) {
        // A negative index, a null type or an UNKNOWN type is ignored and creates no state.
        if (columnIndex < 0 || type == null || ParsedColumnType.UNKNOWN.equals(type)) {
            return;
        }
        ensureColumn(columnIndex);
        states.get(columnIndex).collect(type);
    }

    void collectValue(int columnIndex, String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        collect(columnIndex, inferValueType(value));
    }

    List<String> resolveTypes(int totalColumns) {
        List<String> types = new ArrayList<String>();
        for (int i = 0; i < totalColumns; i++) {
            // Columns past the last collected one, up to totalColumns, are reported as UNKNOWN.
            types.add(i < states.size() ? states.get(i).resolve().name() : ParsedColumnType.UNKNOWN.name());
        }
        return types;
    }

    private void ensureColumn(int columnIndex) {
        while (states.size() <= columnIndex) {
            states.add(new ColumnTypeState());
        }
    }

    private ParsedColumnType inferValueType(String value) {
        // Input is trimmed first, and a blank result gives UNKNOWN. The date check runs before the
        // number check.
        String text = value == null ? "" : value.trim();
        if (StringUtils.isEmpty(text)) {
            return ParsedColumnType.UNKNOWN;
        }
        if (isDateValue(text)) {
            return ParsedColumnType.DATE;
        }
        if (isNumberValue(text)) {
            return ParsedColumnType.NUMBER;
        }
        return ParsedColumnType.TEXT;
    }

    private boolean isDateValue(String value) {
        // Accepts a four-digit group either first or last, separated from the other digit groups
        // by '-' or '/', with anything allowed after it, such as a time part.
        return value.matches("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}.*")
                || value.matches("\\d{1,2}[-/]\\d{1,2}[-/]\\d{4}.*");
    }

    private boolean isNumberValue(String value) {
        // Thousands separators and percent signs are removed before parsing, so "1,234.5%" counts
        // as a number, while a value made only of "%" or "," does not.
        String normalized = value.replace(",", "").replace("%", "").trim();
        if (StringUtils.isEmpty(normalized)) {
            return false;
        }
        try {
            Double.parseDouble(normalized);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static class ColumnTypeState {
        private boolean hasText;
        private boolean hasDate;
        private boolean hasNumber;
        private boolean hasBoolean;

        void collect(ParsedColumnType type) {
            if (ParsedColumnType.TEXT.equals(type)) {
                hasText = true;
            } else if (ParsedColumnType.DATE.equals(type)) {
                hasDate = true;
            } else if (ParsedColumnType.NUMBER.equals(type)) {
                hasNumber = true;
            } else if (ParsedColumnType.BOOLEAN.equals(type)) {
                hasBoolean = true;
            }
        }

        /**
         * TEXT wins whenever it was seen, and a single non-text kind is returned as is. Mixed
         * kinds fall back in the order DATE, NUMBER, BOOLEAN, so NUMBER plus BOOLEAN gives NUMBER,
         * and DATE plus NUMBER gives DATE.
         */
        ParsedColumnType resolve() {
            if (hasText) {
                return ParsedColumnType.TEXT;
            }
            if (hasDate && !hasNumber && !hasBoolean) {
                return ParsedColumnType.DATE;
            }
            if (hasNumber && !hasDate && !hasBoolean) {
                return ParsedColumnType.NUMBER;
            }
            if (hasBoolean && !hasDate && !hasNumber) {
                return ParsedColumnType.BOOLEAN;
            }
            if (hasDate) {
                return ParsedColumnType.DATE;
            }
            if (hasNumber) {
                return ParsedColumnType.NUMBER;
            }
            if (hasBoolean) {
                return ParsedColumnType.BOOLEAN;
            }
            return ParsedColumnType.UNKNOWN;
        }
    }
}

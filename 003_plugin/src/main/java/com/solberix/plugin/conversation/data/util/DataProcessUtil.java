/*
 * Static helpers for conversation result data. They escape non-ASCII characters to bracketed hex
 * and back, and split a parenthesised unit off a field label. They also take the text after the
 * first underscore or the common prefix of two strings. Finally, they fill HeaderCell field id,
 * type, text and unit from the subject schema and table widget dimensions. decodeUnicodeUnit turns
 * the [hhhh] groups that toUnicodeCodePoints writes back into characters, and extractUnicodeUnit
 * relies on it; no method keeps state.
 */
package com.solberix.plugin.conversation.data.util;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataProcessUtil {
    public static String toUnicodeCodePoints(String input) {
        StringBuilder sb = new StringBuilder();
        // Works per UTF-16 char, so a character outside the Basic Multilingual Plane becomes two
        // bracketed surrogate codes; a null input throws NullPointerException.
        for (char ch : input.toCharArray()) {
            // Characters up to 0x7F are kept; any other becomes lowercase four-digit hex, e.g. 'é'
            // (0x00e9) becomes [00e9].
            if (ch <= 0x7F) {
                sb.append(ch) ;
            } else {
                sb.append(String.format("[%04x]", (int) ch)); // 转义非 ASCII 字符
            }
        }
        return sb.toString();
    }

    public static String extractUnicodeUnit(String fieldName, String fieldWithUnit) {
        // The unit must directly follow fieldName inside parentheses: for fieldName "Sales",
        // "Sales([00e9])" yields "é" and "Sales()" yields an empty string. "Sales [x]", or a label
        // not starting with "Sales", yields null.
        if (fieldWithUnit.startsWith(fieldName)) {
            String suffix = fieldWithUnit.substring(fieldName.length());
            if (suffix.startsWith("(") && suffix.endsWith(")")) {
                String encodedUnit = suffix.substring(1, suffix.length() - 1);
                return decodeUnicodeUnit(encodedUnit);
            }
        }
        return null; // 没有单位
    }

    public static String extractUnit(String fieldName, String fieldWithUnit) {
        // Same test as extractUnicodeUnit, but the text inside the parentheses is returned
        // undecoded, e.g. "Sales(kg)" gives "kg".
        if (fieldWithUnit.startsWith(fieldName)) {
            String suffix = fieldWithUnit.substring(fieldName.length());
            if (suffix.startsWith("(") && suffix.endsWith(")")) {
                return suffix.substring(1, suffix.length() - 1);
            }
        }
        return null; // 没有单位
    }

    public static String decodeUnicodeUnit(String encoded) {
        StringBuilder result = new StringBuilder();
        // Bracketed groups are decoded; characters outside them are kept as they are.
        Pattern unicodePattern = Pattern.compile("\\[([0-9a-fA-F]{4})\\]");
        Matcher matcher = unicodePattern.matcher(encoded);

        while (matcher.find()) {
            String hex = matcher.group(1);
            int codePoint = Integer.parseInt(hex, 16);
            // quoteReplacement is needed because appendReplacement reads $ and \ as group
            // references and escapes, so a decoded dollar sign or backslash would otherwise be
            // misread.
            matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf((char) codePoint)));
        }
        matcher.appendTail(result);

        return result.toString();
    }

    public static String extractSuffixIdAfterUnderscore(String input) {
        if (input != null && input.contains("_")) {
            // Cuts at the first underscore: "a_b_c" gives "b_c" and "abc_" gives an empty string;
            // null or no underscore gives null.
            return input.substring(input.indexOf('_') + 1);
        }
        return null;
    }

    public static String extractContinuousPrefix(String strFirst, String strSecond) {
        if (strFirst == null || strSecond == null) {
            return "";
        }

        // Compares char by char up to the shorter length: "abcd" and "abxy" give "ab"; either null
        // gives an empty string.
        int minLength = Math.min(strFirst.length(), strSecond.length());
        StringBuilder commonPrefix = new StringBuilder();

        for (int i = 0; i < minLength; i++) {
            if (strFirst.charAt(i) == strSecond.charAt(i)) {
                commonPrefix.append(strFirst.charAt(i));
            } else {
                break; // 一旦发现不同字符则停止比较
            }
        }

        return commonPrefix.toString();
    }

    public static void processHeader(HeaderCell headerCell, SubjectSchemaBean subjectSchemaBean,
                                     WidgetDimensionBean dimension, String fieldId, String finalUnit) {
        headerCell.setFieldId(fieldId);
        // The lookup reads the id set just above, so the order of these two lines matters.
        Optional<TableFieldDataBean> optionalFieldDataBean = subjectSchemaBean.findFieldDataBeanByFieldId(headerCell.getFieldId());
        // A field found with a null type leaves the header's existing type unchanged; only a field
        // missing from the schema defaults to Metric.
        if (optionalFieldDataBean.isPresent()) {
            FieldType fieldType = optionalFieldDataBean.get().getFieldType();
            if (fieldType != null) {
                headerCell.setFieldType(fieldType.getValue());
            }
        } else {
            headerCell.setFieldType(FieldType.Metric.getValue());
        }
        headerCell.setText(dimension.getName());
        headerCell.setUnit(finalUnit);
    }

    public static ChatResultData setChatResultDataFieldId(TableWidgetBean tableWidgetBean, ChatResultData chatResultData) {
        // Headers are changed in place and the same object is returned; a null tableWidgetBean, an
        // unknown dId or a dimension without field id leaves a header's field id as it was.
        if (tableWidgetBean != null) {
            Map<String, WidgetDimensionBean> dimensions = tableWidgetBean.getDimensions();
            chatResultData.getHeaders().forEach(headerCell -> {
                WidgetDimensionBean widgetDimensionBean = dimensions.get(headerCell.getDId());
                if (widgetDimensionBean != null && widgetDimensionBean.getFieldId() != null) {
                    headerCell.setFieldId(widgetDimensionBean.getFieldId());
                }
            });
        }
        return chatResultData;
    }
}

/*
 * String helpers for conversation data. They turn non-ASCII characters into bracketed hex groups
 * and back, and pull a parenthesised unit off the end of a field label. They also cut strings at
 * an underscore or to a shared prefix, and fill a HeaderCell from schema and widget data.
 * extractUnicodeUnit relies on decodeUnicodeUnit to turn the groups written by toUnicodeCodePoints
 * back into characters. All methods are static and share no state.
 */
package com.solberix.plugin.conversation.data.util;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.plugin.conversation.bean.subject.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.data.bean.HeaderCell;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataProcessUtil {
    /*
     * @description 将字符串中的非ASCII字符转换为unicode码点表示
     *
     * @param input 输入字符串
     *
     * @return ASCII字符原样保留，其余字符以[xxxx]形式的十六进制码点表示
     */
    public static String toUnicodeCodePoints(String input) {
        // Works per UTF-16 char, so a character outside the basic plane becomes two surrogate
        // groups, which decodeUnicodeUnit casts back one char each and so rejoins; for example
        // "a元" gives "a[5143]".
        StringBuilder builder = new StringBuilder();
        for (char ch : input.toCharArray()) {
            if (ch <= 127) {
                // ASCII字符直接添加
                builder.append(ch);
            } else {
                // 非ASCII字符以Unicode形式表示
                builder.append(String.format("[%04x]", (int) ch));
            }
        }
        return builder.toString();
    }

    /*
     * @description 去掉fieldWithUnit开头的fieldName，将其后()括住的部分抽出，还原为原字符
     */
    public static String extractUnicodeUnit(String fieldName, String fieldWithUnit) {
        // Example: fieldName "price" and fieldWithUnit "price([5143])" give suffix "([5143])",
        // inner text "[5143]", decoded "元"; a label not starting with fieldName, or whose rest is
        // not wrapped in parentheses, gives null.
        if (fieldWithUnit.startsWith(fieldName)) {
            String suffix = fieldWithUnit.substring(fieldName.length());
            //如果 fieldWithUnit 等于 fieldName，则 suffix 为空字符串，那么 suffix.startsWith("(") 和 && suffix.endsWith(")") 都等于false，不进入条件
            if (suffix.startsWith("(") && suffix.endsWith(")")) {
                String encodedUnicode = suffix.substring(1, suffix.length() - 1);
                return decodeUnicodeUnit(encodedUnicode);
            }
        }
        return null;
    }

    public static String extractUnit(String fieldName, String fieldWithUnit) {
        // Same matching as extractUnicodeUnit, but the text inside the parentheses is returned
        // undecoded, so "price" and "price(kg)" give "kg".
        if (fieldWithUnit.startsWith(fieldName)) {
            String suffix = fieldWithUnit.substring(fieldName.length());
            if (suffix.startsWith("(") && suffix.endsWith(")")) {
                return suffix.substring(1, suffix.length() - 1);
            }
        }
        return null;
    }

    /**
     * "[xxxx]" groups are decoded and any text between them is kept, so "[5143]/kg" gives "元/kg"
     * and "kg" gives "kg".
     */
    public static String decodeUnicodeUnit(String encoded) {
        StringBuilder result = new StringBuilder();
        Pattern pattern = Pattern.compile("\\[([0-9a-fA-F]{4})\\]");
        Matcher matcher = pattern.matcher(encoded);
        while (matcher.find()) {
            String hex = matcher.group(1);
            int codePoint = Integer.parseInt(hex, 16);
            // The replacement is quoted because a decoded '$' or '\' would otherwise be read by
            // appendReplacement as a group reference or an escape.
            matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf((char) codePoint)));
        }
        // appendTail copies the text after the last group, or the whole input when no group
        // matched.
        matcher.appendTail(result);
        return result.toString();
    }

    public static String extractSuffixIdAfterUnderscore(String input) {
        if (input != null && input.contains("_")) {
            // Cuts at the first underscore, so "a_b_c" gives "b_c" and "a_" gives an empty string;
            // null input or no underscore gives null.
            return input.substring(input.indexOf('_') + 1);
        }
        return null;
    }

    public static String extractContinuousPrefix(String strFirst, String strSecond) {
        if (strFirst == null || strSecond == null) {
            return "";
        }
        // The loop stops at the first differing char, so "abcd" and "abxy" give "ab"; if either
        // argument is empty, the result is "".
        int minLength = Math.min(strFirst.length(), strSecond.length());
        StringBuilder commonPrefix = new StringBuilder();
        for (int i = 0; i < minLength; i++) {
            if (strFirst.charAt(i) != strSecond.charAt(i)) {
                break;
            }
            commonPrefix.append(strFirst.charAt(i));
        }
        return commonPrefix.toString();
    }

    public static void processHeader(HeaderCell headerCell, SubjectSchemaBean subjectSchemaBean, WidgetDimensionBean widgetDimensionBean, String fieldId, String finalUnit) {
        // The field id must be set first because the schema lookup below reads it back from the
        // cell.
        headerCell.setFieldId(fieldId);
        Optional<TableFieldDataBean> fieldDataBean = subjectSchemaBean.findFieldDataBeanByFieldId(headerCell.getFieldId());
        // A field missing from the schema is typed as Metric; a field found with a null type
        // leaves the cell's field type as it was.
        if (fieldDataBean.isPresent()) {
            FieldType fieldType = fieldDataBean.get().getFieldType();
            if (fieldType != null) {
                headerCell.setFieldType(fieldType.getValue());
            }
        } else {
            headerCell.setFieldType(FieldType.Metric.getValue());
        }
        // The header text comes from the widget dimension's name, not the schema field name, and
        // the unit is stored as given, null included.
        headerCell.setText(widgetDimensionBean.getName());
        headerCell.setUnit(finalUnit);
    }

}

package com.solberix.base.utils;

/**
 * Host stand-in: the BI platform's BIFormulaUtils, with only the members the plug-in calls.
 */
public class BIFormulaUtils {
    /**
     * Replaces the full-width brackets, commas and quotes that the formula parser does not accept
     * with their ASCII forms.
     */
    public static String replaceUnSupportChars(String formula) {
        if (formula == null) {
            return null;
        }
        return formula.replace('（', '(').replace('）', ')').replace('，', ',')
                .replace('“', '"').replace('”', '"').replace('‘', '\'').replace('’', '\'');
    }
}

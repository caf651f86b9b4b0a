package com.solberix.api.criterion.visitor.formula;

import com.solberix.base.tuple.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.Set;

/**
 * Host stand-in: the BI platform's FormulaParserUtils, with only the members the plug-in calls.
 */
public class FormulaParserUtils {
    /**
     * The placeholder id of the index-th parameter of a formula: p0, p1, ...
     */
    public static String makeId(int index) {
        return "p" + index;
    }

    /**
     * Replaces each parameter of the formula written as $id (e.g. $p0) whose id is a key of the map by the
     * bracketed field id that the map gives, e.g. [f1]; other parameters are left as they are. Returns the
     * formula and the parameters it replaced (parameter id to field id).
     */
    public static Pair<String, Map<String, String>> replace$Id2Brackets(String formula, Map<String, String> toBrackets) {
        Map<String, String> replaced = new LinkedHashMap<>();
        if (formula == null || toBrackets == null || toBrackets.isEmpty()) {
            return Pair.of(formula, replaced);
        }
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < formula.length()) {
            char c = formula.charAt(i);
            if (c != '$') {
                result.append(c);
                i++;
                continue;
            }
            int end = i + 1;
            while (end < formula.length() && (Character.isLetterOrDigit(formula.charAt(end)) || formula.charAt(end) == '_')) {
                end++;
            }
            String id = formula.substring(i + 1, end);
            String fieldId = toBrackets.get(id);
            if (fieldId == null) {
                result.append(formula, i, end);
            } else {
                result.append('[').append(fieldId).append(']');
                replaced.put(id, fieldId);
            }
            i = end == i + 1 ? i + 1 : end;
        }
        return Pair.of(result.toString(), replaced);
    }

    /**
     * Replaces each bracketed id of the formula, such as [f1], by the text the function gives for
     * it; ids not in the set are left as they are.
     */
    public static String replaceBracketsToString(String formula, Set<String> ids, Function<String, String> toText) {
        if (formula == null || ids == null || ids.isEmpty()) {
            return formula;
        }
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < formula.length()) {
            int open = formula.indexOf('[', i);
            int close = open < 0 ? -1 : formula.indexOf(']', open + 1);
            if (open < 0 || close < 0) {
                result.append(formula, i, formula.length());
                break;
            }
            String id = formula.substring(open + 1, close);
            result.append(formula, i, open);
            String text = ids.contains(id) ? toText.apply(id) : null;
            result.append(text == null ? formula.substring(open, close + 1) : "[" + text + "]");
            i = close + 1;
        }
        return result.toString();
    }
}

package com.solberix.api.criterion.visitor.formula;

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

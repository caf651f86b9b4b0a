package com.solberix.expression.api.helper;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Host stand-in: the BI platform's FunctionJudgeHelper, with only the members the plug-in calls.
 */
public class FunctionJudgeHelper {
    private final String formula;

    private FunctionJudgeHelper(String formula) {
        this.formula = formula == null ? "" : formula;
    }

    /**
     * A helper over the formula whose field references are the given target ids.
     */
    public static FunctionJudgeHelper createBracketsId(String formula, List<String> targetIds) {
        return new FunctionJudgeHelper(formula);
    }

    /**
     * Whether the formula calls any of the named functions, for example DEF_ADD(...).
     */
    public boolean anyMatch(List<String> functionNames) {
        for (String name : functionNames) {
            if (Pattern.compile("(?i)(?<![\\w$])" + Pattern.quote(name) + "\\s*\\(").matcher(formula).find()) {
                return true;
            }
        }
        return false;
    }
}

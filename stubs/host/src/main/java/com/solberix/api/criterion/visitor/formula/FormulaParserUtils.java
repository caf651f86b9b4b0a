package com.solberix.api.criterion.visitor.formula;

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
}

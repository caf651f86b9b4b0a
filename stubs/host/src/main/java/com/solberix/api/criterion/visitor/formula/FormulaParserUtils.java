package com.solberix.api.criterion.visitor.formula;

/**
 * Host stand-in: the BI platform's FormulaParserUtils, with only the members the plug-in calls.
 */
public class FormulaParserUtils {
}

package com.solberix.data.fusion.impl.helper;

/**
 * Host stand-in: the BI platform's FormulaViewTranslator, with only the members the plug-in calls.
 */
public class FormulaViewTranslator {
}

package com.solberix.expression.api.helper;

/**
 * Host stand-in: the BI platform's FunctionJudgeHelper, with only the members the plug-in calls.
 */
public class FunctionJudgeHelper {
}

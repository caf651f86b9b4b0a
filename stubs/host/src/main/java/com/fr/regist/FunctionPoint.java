package com.fr.regist;

/**
 * Host stand-in: the BI platform's FunctionPoint, with only the members the plug-in calls.
 */
public interface FunctionPoint {
}
